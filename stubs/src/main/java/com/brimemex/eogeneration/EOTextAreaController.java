// Stand-in for the framework's text area controller: a read-only, scrolling multi-line text showing
// the value for valueKey (setting "valueKey") of the object of the nearest EOArchiveController above
// it, e.g. D2WSATester's "result" and "wsdl".
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOArchiveController;
import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.foundation.NSKeyValueCoding;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class EOTextAreaController extends EOComponentController {
  private String _valueKey;
  private JTextArea _textArea;

  public void setValueKey(String valueKey) {
    _valueKey = valueKey;
  }

  protected void generateComponent() {
    _textArea = new JTextArea(8, 60);
    _textArea.setEditable(false);
    setComponent(new JScrollPane(_textArea));
  }

  protected void _updateUserInterface() {
    EOArchiveController archive = (EOArchiveController) supercontroller(EOArchiveController.class);
    Object object = archive == null ? null : archive.controllerDisplayGroup().selectedObject();
    Object value = object == null || _valueKey == null ? null : NSKeyValueCoding.Utility.valueForKey(object, _valueKey);
    String text = value == null ? "" : value.toString();
    if (_textArea != null && !text.equals(_textArea.getText())) {
      _textArea.setText(text);
      _textArea.setCaretPosition(0);
    }
  }
}
