// Stand-in for the framework's EOTemporaryGlobalID: the unique ID of a newly inserted object.
package com.brimemex.eocontrol;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Each ID takes the next number of a shared counter, starting at 1.
 */
public class EOTemporaryGlobalID extends EOGlobalID {
  private static final long serialVersionUID = 1L;
  private static final AtomicLong _counter = new AtomicLong();

  private final long _number;

  public EOTemporaryGlobalID() {
    _number = _counter.incrementAndGet();
  }

  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && ((EOTemporaryGlobalID) other)._number == _number;
  }

  public int hashCode() {
    return Long.hashCode(_number);
  }

  public String toString() {
    return "EOTemporaryGlobalID[" + _number + "]";
  }
}
