// Stand-in for the framework's EOTextFieldController: a labelled text field showing the value for
// valueKey of the display group's selected object, through an optional java.text.Format
// (formatClass built with formatPattern). The typed text goes back through takeValueForKeyPath as it
// is typed (when the format can read it), on Enter, on focus loss and when the group ends editing.
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOComponentController;

import com.brimemex.eointerface.EODisplayGroup;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.foundation.NSKeyValueCoding;

import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Format;
import java.util.function.BooleanSupplier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EOTextFieldController extends EOComponentController {
  private EODisplayGroup _displayGroup;
  private String _valueKey;
  private Class _formatClass;
  private String _formatPattern;
  private JTextField _textField;
  private String _shownText;
  private Object _shownObject;
  private boolean _updating;
  private final BooleanSupplier _editor = this::_commit;
  private final ActionListener _enterListener = e -> _commitAndEndEvent();
  private final FocusListener _focusListener = new FocusAdapter() {
    public void focusLost(FocusEvent e) {
      _commitAndEndEvent();
    }
  };
  private final DocumentListener _typingListener = new DocumentListener() {
    // Text the object refuses while it is being typed (e.g. "Movie," for a global ID) waits for more typing.
    public void insertUpdate(DocumentEvent e) { _commitAndEndEvent(); }
    public void removeUpdate(DocumentEvent e) { _commitAndEndEvent(); }
    public void changedUpdate(DocumentEvent e) { }
  };

  public EOTextFieldController() {
    setLabelled(false);
  }

  public void setDisplayGroup(EODisplayGroup displayGroup) {
    _displayGroup = displayGroup;
  }

  public EODisplayGroup displayGroup() {
    return _displayGroup;
  }

  public void setValueKey(String valueKey) {
    _valueKey = valueKey;
  }

  public void setFormatClass(Class formatClass) {
    _formatClass = formatClass;
  }

  public void setFormatPattern(String formatPattern) {
    _formatPattern = formatPattern;
  }

  private Format _format() {
    if (_formatClass == null) return null;
    try {
      return (Format) (_formatPattern != null ? _formatClass.getConstructor(String.class).newInstance(_formatPattern) : _formatClass.getConstructor().newInstance());
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  protected void generateComponent() {
    _textField = new JTextField(20);
    setComponent(_EOValueController._labelledPanel(_textField, label()));
  }

  public JComponent widget() {
    component();
    return _textField;
  }

  private Object _object() {
    return _displayGroup != null ? _displayGroup.selectedObject() : null;
  }

  protected void _updateUserInterface() {
    Object object = _object();
    if (_textField == null || object == null || _valueKey == null) return;
    // Text the object has not taken yet (unreadable or refused) stays while the same object is shown.
    boolean pending = object == _shownObject && !_textField.getText().equals(_shownText);
    if ((_textField.isFocusOwner() || pending) && _shownText != null) return;
    Object value = NSKeyValueCoding.Utility.valueForKeyPath(object, _valueKey);
    Format format = _format();
    String text = value == null ? "" : format != null && !(value instanceof String) ? format.format(value) : value.toString();
    _shownText = text;
    _shownObject = object;
    if (!text.equals(_textField.getText())) {
      _updating = true;
      try {
        _textField.setText(text);
      } finally {
        _updating = false;
      }
    }
  }

  private void _commitAndEndEvent() {
    if (!_updating && _commit()) EOSwingUtilities._setNeedsUpdate();
  }

  /** Writes the typed text back when it changed; false when the format cannot read it or the object refuses it. */
  private boolean _commit() {
    Object object = _object();
    if (_textField == null || object == null || _valueKey == null) return true;
    String text = _textField.getText();
    if (text.equals(_shownText)) return true;
    Object value = text;
    Format format = _format();
    if (format != null && text.length() > 0) {
      try {
        value = format.parseObject(text);
      } catch (java.text.ParseException e) {
        return false;
      }
    }
    try {
      NSKeyValueCoding.Utility.takeValueForKeyPath(object, value, _valueKey);
    } catch (RuntimeException e) {
      return false;
    }
    _shownText = text;
    return true;
  }

  public boolean endEditing() {
    return _commit() && super.endEditing();
  }

  protected void startListeningToWidget() {
    super.startListeningToWidget();
    widget();
    _textField.addActionListener(_enterListener);
    _textField.addFocusListener(_focusListener);
    _textField.getDocument().addDocumentListener(_typingListener);
    if (_displayGroup != null) _displayGroup.addEditor(_editor);
    _updateUserInterface();
  }

  protected void stopListeningToWidget() {
    super.stopListeningToWidget();
    if (_textField != null) {
      _textField.removeActionListener(_enterListener);
      _textField.removeFocusListener(_focusListener);
      _textField.getDocument().removeDocumentListener(_typingListener);
    }
    if (_displayGroup != null) _displayGroup.removeEditor(_editor);
  }
}
