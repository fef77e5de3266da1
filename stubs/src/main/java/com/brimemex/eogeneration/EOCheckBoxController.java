// Stand-in for the framework's check box controller: a check box for a Boolean key path of the form's
// object (null shows unchecked); the label is the check box's text.
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOXMLUnarchiver;
import javax.swing.JCheckBox;

public class EOCheckBoxController extends _EOValueController {
  private JCheckBox _checkBox;

  public EOCheckBoxController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  protected void generateComponent() {
    _checkBox = new JCheckBox(label());
    _checkBox.addActionListener(e -> _setValue(Boolean.valueOf(_checkBox.isSelected())));
    _setWidget(_checkBox, false);
  }

  public JCheckBox widget() {
    component();
    return _checkBox;
  }

  void _show(Object value) {
    if (_checkBox != null) _checkBox.setSelected(Boolean.TRUE.equals(value));
  }
}
