// Stand-in for the framework's EOKeyValueQualifier: "key <operator> value", the key may be a key path.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSSelector;

/**
 * Tests an object's key path value against the value and handles only equal, not equal,
 * case-insensitive like and the four orderings; any other selector throws, whereas the framework's
 * qualifier also evaluates other operators such as like and contains.
 */
public class EOKeyValueQualifier extends EOQualifier {
  private static final long serialVersionUID = 1L;

  private final String _key;
  private final NSSelector _selector;
  private final Object _value;

  public EOKeyValueQualifier(String key, NSSelector selector, Object value) {
    _key = key;
    _selector = selector;
    _value = value;
  }

  public String key() {
    return _key;
  }

  public Object value() {
    return _value;
  }

  private static Object plain(Object v) {
    return v == NSKeyValueCoding.NullValue ? null : v;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
    }
    if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable) a).compareTo(b);
    return String.valueOf(a).compareTo(String.valueOf(b));
  }

  private static boolean equal(Object a, Object b) {
    if (a == null || b == null) return a == b;
    if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
    return a.equals(b);
  }

  public boolean evaluateWithObject(Object object) {
    Object v = plain(NSKeyValueCoding.Utility.valueForKeyPath(object, _key));
    Object w = plain(_value);
    String op = _selector.name();
    if (op.equals(QualifierOperatorEqual.name())) return equal(v, w);
    if (op.equals(QualifierOperatorNotEqual.name())) return !equal(v, w);
    if (op.equals(QualifierOperatorCaseInsensitiveLike.name())) {
      if (v == null || w == null) return v == w;
      String regex = ("\\Q" + w.toString().toLowerCase() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
      return v.toString().toLowerCase().matches(regex);
    }
    if (v == null || w == null) return false;
    int c = compare(v, w);
    if (op.equals(QualifierOperatorLessThan.name())) return c < 0;
    if (op.equals(QualifierOperatorGreaterThan.name())) return c > 0;
    if (op.equals(QualifierOperatorLessThanOrEqualTo.name())) return c <= 0;
    if (op.equals(QualifierOperatorGreaterThanOrEqualTo.name())) return c >= 0;
    throw new IllegalStateException("Unknown qualifier operator " + op);
  }

  public boolean equals(Object other) {
    if (!(other instanceof EOKeyValueQualifier)) return false;
    EOKeyValueQualifier o = (EOKeyValueQualifier) other;
    return java.util.Objects.equals(_key, o._key) && java.util.Objects.equals(_selector, o._selector)
        && java.util.Objects.equals(_value, o._value);
  }

  public int hashCode() {
    return java.util.Objects.hash(_key, _selector, _value);
  }

  public String toString() {
    return "(" + _key + " " + _selector.name() + " " + (_value instanceof String ? "'" + _value + "'" : String.valueOf(_value)) + ")";
  }
}
