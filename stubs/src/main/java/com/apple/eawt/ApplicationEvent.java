// Stand-in for the desktop's com.apple.eawt.ApplicationEvent: an event, with the file name for open-file events.
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
  private static final long serialVersionUID = 1L;
  private final String _filename;

  public ApplicationEvent(Object source, String filename) {
    super(source);
    _filename = filename;
  }

  public String getFilename() {
    return _filename;
  }
}
