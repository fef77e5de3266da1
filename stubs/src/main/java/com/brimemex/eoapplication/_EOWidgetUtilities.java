// Stand-in for the framework's _EOWidgetUtilities: makes plain container views of a given size.
package com.brimemex.eoapplication;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class _EOWidgetUtilities {
  /** An empty, transparent view with no layout manager, sized width x height. */
  public static JComponent newView(int width, int height) {
    JPanel view = new JPanel(null);
    view.setOpaque(false);
    view.setSize(width, height);
    return view;
  }
}
