// Stand-in for the framework's NSTimestampFormatter: formats and parses NSTimestamps with a
// java.text.SimpleDateFormat pattern (default "yyyy-MM-dd HH:mm:ss").
package com.brimemex.foundation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NSTimestampFormatter extends Format {
  private static final long serialVersionUID = 1L;

  private final String _pattern;

  /**
   * Patterns here, the default included, use SimpleDateFormat letters, while the framework's
   * formatter takes %-style conversions such as %Y and %m.
   */
  public NSTimestampFormatter() {
    this("yyyy-MM-dd HH:mm:ss");
  }

  public NSTimestampFormatter(String pattern) {
    _pattern = pattern;
  }

  public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
    return new SimpleDateFormat(_pattern).format((Date) object, buffer, position);
  }

  public Object parseObject(String text, ParsePosition position) {
    Date d = new SimpleDateFormat(_pattern).parse(text, position);
    return d == null ? null : new NSTimestamp(d);
  }

  public Object parseObject(String text) throws ParseException {
    ParsePosition p = new ParsePosition(0);
    Object result = parseObject(text == null ? "" : text.trim(), p);
    if (result == null) throw new ParseException("Cannot parse timestamp \"" + text + "\"", p.getErrorIndex());
    return result;
  }
}
