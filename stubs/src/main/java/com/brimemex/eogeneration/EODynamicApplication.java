// Stand-in for the framework's EODynamicApplication: the application object. It registers itself for
// the moment the last window closes, which calls _quitSinceNoWindowsAvailable() (default: quit).
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOWindowController;

public class EODynamicApplication {
  private static EODynamicApplication _sharedApplication;

  public EODynamicApplication() {
    _sharedApplication = this;
    EOWindowController._setLastWindowClosedHandler(this::_quitSinceNoWindowsAvailable);
  }

  public static EODynamicApplication sharedApplication() {
    return _sharedApplication;
  }

  public void finishInitialization() {
  }

  protected void _quitSinceNoWindowsAvailable() {
    com.apple.eawt.Application.getApplication()._quit();
  }
}
