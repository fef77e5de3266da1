// Stand-in for the framework's EOFetchSpecification: the type of the fetch specifications in the server's
// model description (serializable; the stand-in server sends none).
package com.brimemex.eocontrol;

import java.io.Serializable;

public class EOFetchSpecification implements Serializable {
  private static final long serialVersionUID = 1L;
}
