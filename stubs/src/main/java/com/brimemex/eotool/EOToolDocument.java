// Stand-in for the framework's EOToolDocument helpers: window titles.
package com.brimemex.eotool;

import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.eoapplication.EOWindowController;

public class EOToolDocument {
  /** Sets the title of the controller's window to the label (null: the controller's own label). */
  public static void _resetLabel(EOComponentController controller, String label) {
    String title = label != null ? label : controller.label();
    EOWindowController window = controller instanceof EOWindowController ? (EOWindowController) controller : (EOWindowController) controller.supercontroller(EOWindowController.class);
    if (window == null || title == null) return;
    window.setLabel(title);
    if (window.window() instanceof java.awt.Frame) ((java.awt.Frame) window.window()).setTitle(title);
  }
}
