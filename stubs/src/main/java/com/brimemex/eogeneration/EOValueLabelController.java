// Stand-in for the framework's read-only value display: a label showing a key path of the form's object
// (an array shows its elements separated by commas).
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOXMLUnarchiver;
import javax.swing.JLabel;

public class EOValueLabelController extends _EOValueController {
  private JLabel _label;

  public EOValueLabelController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  protected void generateComponent() {
    _label = new JLabel(" ");
    _setWidget(_label, true);
  }

  void _show(Object value) {
    if (value instanceof com.brimemex.foundation.NSArray) value = ((com.brimemex.foundation.NSArray) value).componentsJoinedByString(", ");
    if (_label != null) _label.setText(value != null ? value.toString() : " ");
  }
}
