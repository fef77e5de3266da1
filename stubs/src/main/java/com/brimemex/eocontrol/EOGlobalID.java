// Stand-in for the framework's EOGlobalID: identifies an object across editing contexts (serializable).
package com.brimemex.eocontrol;

import java.io.Serializable;

public abstract class EOGlobalID implements Serializable {
  private static final long serialVersionUID = 1L;
}
