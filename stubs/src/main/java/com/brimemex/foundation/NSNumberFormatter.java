// Stand-in for the framework's NSNumberFormatter: formats and parses numbers with a java.text.DecimalFormat
// pattern; parses to Integer for integral patterns, else BigDecimal.
package com.brimemex.foundation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class NSNumberFormatter extends Format {
  private static final long serialVersionUID = 1L;

  private final String _pattern;

  public NSNumberFormatter(String pattern) {
    _pattern = pattern;
  }

  public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
    return new DecimalFormat(_pattern).format(object, buffer, position);
  }

  public Object parseObject(String text, ParsePosition position) {
    DecimalFormat f = new DecimalFormat(_pattern);
    f.setParseBigDecimal(true);
    Number n = f.parse(text, position);
    if (n == null) return null;
    BigDecimal d = (BigDecimal) n;
    if (!_pattern.contains(".")) {
      try {
        return Integer.valueOf(d.intValueExact());
      } catch (ArithmeticException e) {
        return d;
      }
    }
    return d;
  }
}
