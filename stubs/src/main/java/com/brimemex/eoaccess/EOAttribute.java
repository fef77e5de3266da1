// Stand-in for the framework's EOAttribute: a named value of an entity with its Java class and value type.
package com.brimemex.eoaccess;

public class EOAttribute extends EOProperty {
  private static final long serialVersionUID = 1L;

  private String _className;
  private String _valueType;
  private boolean _allowsNull = true;

  public EOAttribute() {
  }

  /** Fully qualified value class, e.g. "java.lang.String". */
  public String className() {
    return _className;
  }

  public void setClassName(String className) {
    _className = className;
  }

  public String valueType() {
    return _valueType;
  }

  public void setValueType(String valueType) {
    _valueType = valueType;
  }

  public boolean allowsNull() {
    return _allowsNull;
  }

  public void setAllowsNull(boolean allowsNull) {
    _allowsNull = allowsNull;
  }
}
