// Stand-in for the framework's EOSwingUtilities: eventEnded() ends a user event. It runs the delayed
// callbacks (NSDelayedCallbackCenter), then refreshes the open windows. A change noticed outside an
// event (willChange, editing context changes) schedules an eventEnded() on the Swing event thread.
package com.brimemex.eointerface.swing;

import com.brimemex.eoapplication.EOWindowController;
import com.brimemex.foundation.NSDelayedCallbackCenter;

import javax.swing.SwingUtilities;

public class EOSwingUtilities {
  private static boolean _running;
  private static boolean _scheduled;

  public static void eventEnded() {
    if (_running) return;
    _running = true;
    try {
      NSDelayedCallbackCenter.defaultCenter().eventEnded();
      EOWindowController._updateOpenWindows();
      NSDelayedCallbackCenter.defaultCenter().eventEnded();
    } finally {
      _running = false;
    }
  }

  /** Asks for an eventEnded() soon, on the Swing event thread. */
  public static synchronized void _setNeedsUpdate() {
    if (_scheduled) return;
    _scheduled = true;
    SwingUtilities.invokeLater(() -> {
      synchronized (EOSwingUtilities.class) {
        _scheduled = false;
      }
      eventEnded();
    });
  }
}
