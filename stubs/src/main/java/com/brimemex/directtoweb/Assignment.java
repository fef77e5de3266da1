// Stand-in for the framework's rule right-hand side: sets one key (path) to a value. Subclasses
// override fire(D2WContext) to compute the value from the context (see DefaultOperationAssignment).
package com.brimemex.directtoweb;

import java.io.Serializable;

public class Assignment implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String _keyPath;
  private final Object _value;

  public Assignment(String keyPath, Object value) {
    _keyPath = keyPath;
    _value = value;
  }

  public String keyPath() {
    return _keyPath;
  }

  public Object value() {
    return _value;
  }

  /** The value this assignment gives in the context; null lets the next best rule answer. */
  public Object fire(D2WContext context) {
    return value();
  }

  public String toString() {
    return _keyPath + " = " + _value;
  }
}
