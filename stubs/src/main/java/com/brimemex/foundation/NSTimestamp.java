// Stand-in for the framework's NSTimestamp: a point in time (a java.sql.Timestamp).
package com.brimemex.foundation;

import java.sql.Timestamp;
import java.util.Date;

public class NSTimestamp extends Timestamp {
  private static final long serialVersionUID = 1L;

  public NSTimestamp() {
    super(System.currentTimeMillis());
  }

  public NSTimestamp(long milliseconds) {
    super(milliseconds);
  }

  public NSTimestamp(Date date) {
    super(date.getTime());
  }
}
