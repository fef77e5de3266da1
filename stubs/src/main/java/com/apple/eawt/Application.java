// Stand-in for the desktop's com.apple.eawt.Application: delivers open-file and quit events to the
// listeners. Files to open at launch are named in the system property "d2wsa.openFiles" (paths
// separated by the path separator, e.g. -Dd2wsa.openFiles=/tmp/movies.d2wsa); each listener gets
// handleOpenFile for each of them when it is added. The stand-in's Quit menu items call _quit(),
// which sends handleQuit (and exits when there is no listener).
package com.apple.eawt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Application {
  public static final String OpenFilesProperty = "d2wsa.openFiles";

  private static Application _application;
  private final List<ApplicationAdapter> _listeners = new ArrayList<>();

  public static synchronized Application getApplication() {
    if (_application == null) _application = new Application();
    return _application;
  }

  public void addApplicationListener(ApplicationAdapter listener) {
    _listeners.add(listener);
    String files = System.getProperty(OpenFilesProperty);
    if (files != null)
      for (String f : files.split(File.pathSeparator))
        if (f.trim().length() > 0) listener.handleOpenFile(new ApplicationEvent(this, f.trim()));
  }

  public void _quit() {
    if (_listeners.isEmpty()) System.exit(0);
    for (ApplicationAdapter l : new ArrayList<>(_listeners)) l.handleQuit(new ApplicationEvent(this, null));
  }
}
