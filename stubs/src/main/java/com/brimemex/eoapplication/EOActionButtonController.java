// Stand-in for the framework's action buttons: a button (settings "action", "title") that performs
// its action by name through the controller tree once editing has ended; it is enabled while someone
// can perform it.
package com.brimemex.eoapplication;

import javax.swing.JButton;

public class EOActionButtonController extends EOComponentController {
  private String _action;
  private String _title;
  private JButton _button;

  public EOActionButtonController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  public void setAction(String action) {
    _action = action;
  }

  public void setTitle(String title) {
    _title = title;
  }

  protected void generateComponent() {
    _button = new JButton(_title != null ? _title : _action);
    _button.setName(_action);
    _button.addActionListener(e -> {
      EOController window = supercontroller(EOWindowController.class);
      if (window == null || window.endEditing()) performActionNamed(_action);
    });
    setComponent(_button);
  }

  protected void _updateUserInterface() {
    if (_button != null) _button.setEnabled(controllerForActionNamed(_action) != null);
  }
}
