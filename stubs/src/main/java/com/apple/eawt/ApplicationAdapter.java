// Stand-in for the desktop's com.apple.eawt.ApplicationAdapter: empty handlers for the events of Application.
package com.apple.eawt;

public class ApplicationAdapter {
  public ApplicationAdapter() {
  }

  public void handleOpenFile(ApplicationEvent event) {
  }

  public void handleQuit(ApplicationEvent event) {
  }
}
