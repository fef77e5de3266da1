// Stand-in for the framework's _EOVectorKeyGlobalID: a key global ID with several (or non-integral) key values.
package com.brimemex.eocontrol;

public class _EOVectorKeyGlobalID extends EOKeyGlobalID {
  private static final long serialVersionUID = 1L;

  public _EOVectorKeyGlobalID(String entityName, Object[] keyValues) {
    super(entityName, keyValues);
  }
}
