// Stand-in for the framework's EOStaticLabelController: shows a fixed text.
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOComponentController;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class EOStaticLabelController extends EOComponentController {
  private int _alignment = SwingConstants.LEADING;

  public EOStaticLabelController() {
    setLabelled(false);
  }

  /** A SwingConstants horizontal alignment. */
  public void setAlignment(int alignment) {
    _alignment = alignment;
  }

  protected void generateComponent() {
    setComponent(new JLabel(label(), _alignment));
  }
}
