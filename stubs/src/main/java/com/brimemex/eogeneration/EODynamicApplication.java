// Stand-in for the framework's EODynamicApplication: the application object. It registers itself for
// the moment the last window closes, which calls _quitSinceNoWindowsAvailable() (default: quit).
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOWindowController;

public class EODynamicApplication {
  public EODynamicApplication() {
    EOWindowController._setLastWindowClosedHandler(this::_quitSinceNoWindowsAvailable);
  }

  public void finishInitialization() {
  }

  protected void _quitSinceNoWindowsAvailable() {
    com.apple.eawt.Application.getApplication()._quit();
  }
}
