// Stand-in helper for the framework's widget controllers: base of those a form binds to a key path (valueKey) of
// its selected object: EOCheckBoxController, EOPopUpButtonController, EOValueLabelController.
// Writing goes through takeValueForKeyPath, then the form is marked edited and the event ends.
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.foundation.NSKeyValueCoding;

import java.awt.BorderLayout;
import java.awt.Dimension;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

abstract class _EOValueController extends EOComponentController {
  private String _valueKey;
  boolean _updating;

  _EOValueController() {
    setLabelled(false);
  }

  _EOValueController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
    setLabelled(false);
  }

  public void setValueKey(String valueKey) {
    _valueKey = valueKey;
  }

  Object _object() {
    EOFormController form = (EOFormController) supercontroller(EOFormController.class);
    return form != null ? form.selectedObject() : null;
  }

  Object _value() {
    Object object = _object();
    return object != null && _valueKey != null ? NSKeyValueCoding.Utility.valueForKeyPath(object, _valueKey) : null;
  }

  void _setValue(Object value) {
    Object object = _object();
    if (_updating || object == null || _valueKey == null) return;
    NSKeyValueCoding.Utility.takeValueForKeyPath(object, value, _valueKey);
    ((EOFormController) supercontroller(EOFormController.class)).setEdited(true);
    EOSwingUtilities.eventEnded();
  }

  /** The widget with the label (if any) on its left; leftLabel false leaves the left column empty. */
  void _setWidget(JComponent widget, boolean leftLabel) {
    String label = label();
    setComponent(_labelledPanel(widget, label == null ? null : leftLabel ? label : ""));
  }

  /** A single-line panel: a label column with the text (none for null), then the widget. */
  static JPanel _labelledPanel(JComponent widget, String label) {
    JPanel panel = new JPanel(new BorderLayout(6, 0));
    if (label != null) {
      JLabel l = new JLabel(label);
      l.setPreferredSize(new Dimension(140, l.getPreferredSize().height));
      panel.add(l, BorderLayout.WEST);
    }
    panel.add(widget);
    panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
    return panel;
  }

  protected void _updateUserInterface() {
    _updating = true;
    try {
      _show(_value());
    } finally {
      _updating = false;
    }
  }

  abstract void _show(Object value);
}
