// Stand-in for the framework's EOAndQualifier: holds when every one of its qualifiers holds.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;

/**
 * True when each qualifier holds, stopping at the first false; a null or empty array always holds.
 */
public class EOAndQualifier extends EOQualifier {
  private static final long serialVersionUID = 1L;

  private final NSArray _qualifiers;

  public EOAndQualifier(NSArray qualifiers) {
    _qualifiers = qualifiers == null ? NSArray.EmptyArray : qualifiers.immutableClone();
  }

  public NSArray qualifiers() {
    return _qualifiers;
  }

  public boolean evaluateWithObject(Object object) {
    for (Object q : _qualifiers) {
      if (!((EOQualifier) q).evaluateWithObject(object)) return false;
    }
    return true;
  }

  public boolean equals(Object other) {
    return other instanceof EOAndQualifier && ((EOAndQualifier) other)._qualifiers.equals(_qualifiers);
  }

  public int hashCode() {
    return _qualifiers.hashCode();
  }

  public String toString() {
    return "(" + _qualifiers.componentsJoinedByString(" and ") + ")";
  }
}
