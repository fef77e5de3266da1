// Stand-in for the framework's EOKeyGlobalID: an entity name plus primary key values. A single integral key
// gives an _EOIntegralKeyGlobalID, anything else an _EOVectorKeyGlobalID; both print as
// "<class>[<entity>,<key>,...]", e.g. "_EOIntegralKeyGlobalID[Movie,3]".
package com.brimemex.eocontrol;

import java.util.Arrays;

public abstract class EOKeyGlobalID extends EOGlobalID {
  private static final long serialVersionUID = 1L;

  private final String _entityName;
  private final Object[] _keyValues;

  protected EOKeyGlobalID(String entityName, Object[] keyValues) {
    _entityName = entityName;
    _keyValues = keyValues.clone();
  }

  /** Null when there is no entity name or no key value. */
  public static EOKeyGlobalID globalIDWithEntityName(String entityName, Object[] keyValues) {
    if (entityName == null || entityName.isEmpty() || keyValues == null || keyValues.length == 0) return null;
    for (Object v : keyValues) if (v == null) return null;
    if (keyValues.length == 1 && (keyValues[0] instanceof Integer || keyValues[0] instanceof Long
        || keyValues[0] instanceof Short || keyValues[0] instanceof Byte)) {
      return new _EOIntegralKeyGlobalID(entityName, keyValues);
    }
    return new _EOVectorKeyGlobalID(entityName, keyValues);
  }

  public String entityName() {
    return _entityName;
  }

  public Object[] keyValues() {
    return _keyValues.clone();
  }

  public boolean equals(Object other) {
    if (!(other instanceof EOKeyGlobalID)) return false;
    EOKeyGlobalID o = (EOKeyGlobalID) other;
    return _entityName.equals(o._entityName) && Arrays.equals(_keyValues, o._keyValues);
  }

  public int hashCode() {
    return _entityName.hashCode() * 31 + Arrays.hashCode(_keyValues);
  }

  public String toString() {
    StringBuilder b = new StringBuilder(getClass().getSimpleName()).append('[').append(_entityName);
    for (Object v : _keyValues) b.append(',').append(v);
    return b.append(']').toString();
  }
}
