// Stand-in for the framework's _EOIntegralKeyGlobalID: a key global ID with one integral key value.
package com.brimemex.eocontrol;

public class _EOIntegralKeyGlobalID extends EOKeyGlobalID {
  private static final long serialVersionUID = 1L;

  public _EOIntegralKeyGlobalID(String entityName, Object[] keyValues) {
    super(entityName, keyValues);
  }
}
