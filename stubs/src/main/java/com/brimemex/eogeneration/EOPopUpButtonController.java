// Stand-in for the framework's pop-up controller: chooses a to-one (valueKey key path of the form's
// object) among all objects of titlesEntityName in the editing context, shown by titlesKey and sorted
// by it. The first entry is empty (no object).
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;

import java.awt.Component;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class EOPopUpButtonController extends _EOValueController {
  private String _titlesEntityName;
  private String _titlesKey;
  private JComboBox<Object> _popUp;

  public EOPopUpButtonController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  public void setTitlesEntityName(String entityName) {
    _titlesEntityName = entityName;
  }

  public void setTitlesKey(String key) {
    _titlesKey = key;
  }

  protected void generateComponent() {
    _popUp = new JComboBox<>();
    _popUp.setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
        Object title = value == null || _titlesKey == null ? value : NSKeyValueCoding.Utility.valueForKey(value, _titlesKey);
        return super.getListCellRendererComponent(list, title != null ? title : " ", index, selected, focus);
      }
    });
    _popUp.addActionListener(e -> {
      if (!_updating) _setValue(_popUp.getSelectedItem());
    });
    _setWidget(_popUp, true);
  }

  void _show(Object value) {
    if (_popUp == null) return;
    NSArray objects = EOTitlesController._objectsInEditingContextWithEntityName(editingContext(), _titlesEntityName);
    if (_titlesKey != null)
      objects = EOSortOrdering.sortedArrayUsingKeyOrderArray(objects, new NSArray(new EOSortOrdering(_titlesKey, EOSortOrdering.CompareCaseInsensitiveAscending)));
    DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
    model.addElement(null);
    for (int i = 0; i < objects.count(); i++) model.addElement(objects.objectAtIndex(i));
    model.setSelectedItem(value);
    _popUp.setModel(model);
  }
}
