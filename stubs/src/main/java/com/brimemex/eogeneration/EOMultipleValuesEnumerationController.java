// Stand-in for the framework's EOMultipleValuesEnumerationController: edits a to-many relationship
// of the object selected in the enclosing form (the "master"). It shows the candidates ("titles") in
// a table, or in the widget a subclass gives from _titlesWidget(), the related objects in a detail
// table (_relationshipTable), and the buttons made by _buttons(): Add, Remove, and Up/Down when an
// index key is set. Where the relationship goes through link objects (linkKey set, e.g. arguments
// whose "property" is the candidate), adding a candidate creates a link object of the relationship's
// destination entity (meta model) with the next index.
//
// View settings: relationshipKey, titlesEntityName (candidates: all objects of that entity) or
// titlesKeyPath (candidates: a key path of the master), titlesKeys, detailKeys, detailTitles
// (comma separated), editableKeys (detail columns the user may edit), popUpKeys
// ("key=Entity.displayKey,...": a to-one column chosen from a pop-up of that entity's objects),
// linkKey, indexKey, editable, masterKeyPath (the master is this key path of the form's object).
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOController;
import com.brimemex.eoapplication.EOUserInterfaceParameters;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.eointerface.EODisplayGroup;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.eointerface.swing.EOTable;
import com.brimemex.eointerface.swing.EOViewLayout;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class EOMultipleValuesEnumerationController extends EOTitlesController
    implements ActionListener, MouseListener, EOEditingContext.Listener, EODisplayGroup.Listener {

  protected JButton _addButton;
  protected JButton _removeButton;
  protected JButton _upButton;
  protected JButton _downButton;
  /** A check box or button whose state switches the editor on; none by default. */
  protected AbstractButton _enabledTestButton;
  protected EOTable _relationshipTable;

  private String _masterKeyPath;
  private String _relationshipKey;
  private String _titlesEntityName;
  private String _titlesKeyPath;
  private String _titlesKeys = "name";
  private String _detailKeys = "name";
  private String _detailTitles;
  private String _editableKeys = "";
  private String _popUpKeys = "";
  private String _linkKey;
  private String _indexKey;

  private EODisplayGroup _titlesDisplayGroup;
  private EODisplayGroup _detailDisplayGroup;
  private EOTable _titlesTable;
  private NSMutableArray _buttonList = new NSMutableArray();
  private final NSMutableArray _associations = new NSMutableArray();
  private EOEditingContext _observedEditingContext;

  public EOMultipleValuesEnumerationController() {
  }

  public EOMultipleValuesEnumerationController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  // ---- settings

  public void setMasterKeyPath(String keyPath) { _masterKeyPath = keyPath; }
  public void setRelationshipKey(String key) { _relationshipKey = key; }
  public void setTitlesEntityName(String name) { _titlesEntityName = name; }
  public void setTitlesKeyPath(String keyPath) { _titlesKeyPath = keyPath; }
  public void setTitlesKeys(String keys) { _titlesKeys = keys; }
  public void setDetailKeys(String keys) { _detailKeys = keys; }
  public void setDetailTitles(String titles) { _detailTitles = titles; }
  public void setEditableKeys(String keys) { _editableKeys = keys; }
  public void setPopUpKeys(String keys) { _popUpKeys = keys; }
  public void setLinkKey(String key) { _linkKey = key; }
  public void setIndexKey(String key) { _indexKey = key; }

  public String indexKey() { return _indexKey; }

  public boolean isEditable() {
    return true;
  }

  private static NSArray _list(String commaSeparated) {
    NSMutableArray list = new NSMutableArray();
    if (commaSeparated != null)
      for (String s : commaSeparated.split(","))
        if (s.trim().length() > 0) list.addObject(s.trim());
    return list;
  }

  /** popUpKeys as key -> {entity name, display key}. */
  private Map<String, String[]> _popUps() {
    Map<String, String[]> popUps = new HashMap<>();
    for (Object o : _list(_popUpKeys)) {
      String spec = (String) o;
      int eq = spec.indexOf('='), dot = spec.indexOf('.', eq);
      if (eq > 0 && dot > eq) popUps.put(spec.substring(0, eq), new String[] { spec.substring(eq + 1, dot), spec.substring(dot + 1) });
    }
    return popUps;
  }

  // ---- model

  /** The object selected in the enclosing form, whose relationship is edited. */
  protected Object _masterObject() {
    EOController form = supercontroller(EOFormController.class);
    Object object = form != null ? ((EOFormController) form).selectedObject() : null;
    return object != null && _masterKeyPath != null ? NSKeyValueCoding.Utility.valueForKeyPath(object, _masterKeyPath) : object;
  }

  protected EOEditingContext _defaultEditingContext() {
    EOEditingContext editingContext = editingContext();
    Object master = _masterObject();
    if (editingContext == null && master instanceof EOEnterpriseObject) editingContext = ((EOEnterpriseObject) master).editingContext();
    return editingContext;
  }

  public EODisplayGroup newTitlesDisplayGroup() {
    return new EODisplayGroup();
  }

  public EODisplayGroup detailDisplayGroup() {
    return _detailDisplayGroup;
  }

  public EODisplayGroup titlesDisplayGroup() {
    return _titlesDisplayGroup;
  }

  private static NSArray _sorted(NSArray objects, String key, boolean caseInsensitive) {
    if (key == null || objects == null) return objects;
    return EOSortOrdering.sortedArrayUsingKeyOrderArray(objects, new NSArray(new EOSortOrdering(key,
        caseInsensitive ? EOSortOrdering.CompareCaseInsensitiveAscending : EOSortOrdering.CompareAscending)));
  }

  private NSArray _titleObjects(Object master) {
    if (_titlesKeyPath != null) {
      Object titles = master != null ? NSKeyValueCoding.Utility.valueForKeyPath(master, _titlesKeyPath) : null;
      return titles instanceof NSArray ? (NSArray) titles : NSArray.EmptyArray;
    }
    NSArray keys = _list(_titlesKeys);
    return _sorted(_objectsInEditingContextWithEntityName(_defaultEditingContext(), _titlesEntityName), keys.count() > 0 ? (String) keys.objectAtIndex(0) : null, true);
  }

  private NSArray _relatedObjects(Object master) {
    Object related = master != null && _relationshipKey != null ? NSKeyValueCoding.Utility.valueForKey(master, _relationshipKey) : null;
    if (!(related instanceof NSArray)) return NSArray.EmptyArray;
    NSArray keys = _list(_detailKeys);
    return _indexKey != null ? _sorted((NSArray) related, _indexKey, false) : _sorted((NSArray) related, keys.count() > 0 ? (String) keys.objectAtIndex(0) : null, true);
  }

  // ---- component

  protected int _widthForTable(NSArray tableNameKeys, boolean detailTable) {
    return detailTable ? 160 + 90 * Math.max(0, tableNameKeys.count() - 1) : 160;
  }

  protected int _heightForTables() {
    return 130;
  }

  /** The widget showing the titles; null makes a titles table. */
  protected JComponent _titlesWidget() {
    return null;
  }

  protected JButton _newButton(String action, String title, NSMutableArray buttons) {
    JButton button = new JButton(EOUserInterfaceParameters.localizedString(title));
    button.setActionCommand(action);
    buttons.addObject(button);
    return button;
  }

  protected NSMutableArray _buttons() {
    NSMutableArray buttons = new NSMutableArray(4);
    _addButton = _newButton("add", "Add", buttons);
    _removeButton = _newButton("remove", "Remove", buttons);
    if (indexKey() != null) {
      _upButton = _newButton("up", "Up", buttons);
      _downButton = _newButton("down", "Down", buttons);
    }
    return buttons;
  }

  /** A column of a table is disabled unless the view lists its key among the editable keys. */
  protected boolean _tableColumnForKeyShouldBeExplicitlyDisabled(String tableName, String canChangeAssignmentKey, String canMakeNullAssignmentKey) {
    return !_list(_editableKeys).containsObject(tableName);
  }

  /** Binds the table (if any) to the display group, one column per key. */
  protected void _createTableColumnAssociationsAndAddThemToArray(NSMutableArray associations, NSArray tableNames, String configurationName, EODisplayGroup displayGroup, EOTable eoTable, String oneColumnTableTitle, String oneColumnTableTitleEntityName, String oneColumnTableTitleAssociationName) {
    if (eoTable == null) return;
    NSArray titles = _list("detail".equals(configurationName) ? _detailTitles : null);
    int count = tableNames.count();
    String[] keys = new String[count], headers = new String[count];
    boolean[] disabled = new boolean[count];
    for (int i = 0; i < count; i++) {
      keys[i] = (String) tableNames.objectAtIndex(i);
      headers[i] = i < titles.count() ? (String) titles.objectAtIndex(i) : (count == 1 && oneColumnTableTitle != null ? oneColumnTableTitle : keys[i]);
      disabled[i] = _tableColumnForKeyShouldBeExplicitlyDisabled(keys[i], null, null);
    }
    associations.addObject(new _TableAssociation(eoTable.table(), displayGroup, keys, headers, disabled));
  }

  protected void generateComponent() {
    _titlesDisplayGroup = newTitlesDisplayGroup();
    _detailDisplayGroup = new EODisplayGroup();
    NSArray titlesKeys = _list(_titlesKeys), detailKeys = _list(_detailKeys);
    int titlesWidth = _widthForTable(titlesKeys, false), detailWidth = _widthForTable(detailKeys, true);
    int height = _heightForTables(), border = EOUserInterfaceParameters._smallBorder, buttonWidth = 90;

    JComponent titlesWidget = _titlesWidget();
    _titlesTable = null;
    if (titlesWidget == null) titlesWidget = _titlesTable = new EOTable();
    _createTableColumnAssociationsAndAddThemToArray(_associations, titlesKeys, "titles", _titlesDisplayGroup, _titlesTable, null, _titlesEntityName, null);
    _relationshipTable = new EOTable();
    _createTableColumnAssociationsAndAddThemToArray(_associations, detailKeys, "detail", _detailDisplayGroup, _relationshipTable, null, null, null);
    _buttonList = _buttons();

    JPanel panel = new JPanel(new EOViewLayout());
    panel.add(titlesWidget);
    titlesWidget.setBounds(0, 0, titlesWidth, height);
    EOViewLayout._setAutosizingMask(titlesWidget, 16);
    int x = titlesWidth + border;
    for (int i = 0; i < _buttonList.count(); i++) {
      JButton button = (JButton) _buttonList.objectAtIndex(i);
      panel.add(button);
      button.setBounds(x, i * (26 + border), buttonWidth, 26);
    }
    x += buttonWidth + border;
    panel.add(_relationshipTable);
    _relationshipTable.setBounds(x, 0, detailWidth, height);
    EOViewLayout._setAutosizingMask(_relationshipTable, 2 | 16);
    panel.setSize(x + detailWidth, height);
    EOViewLayout._setLastKnownSize(panel);
    for (Component c : panel.getComponents()) EOViewLayout._setLastKnownSize((JComponent) c);
    _titlesDisplayGroup.addListener(this);
    _detailDisplayGroup.addListener(this);
    setComponent(panel);
  }

  /** The detail table, the widget that shows the relationship. */
  public JComponent widget() {
    component();
    return _relationshipTable;
  }

  // ---- refreshing

  protected void _updateUserInterface() {
    if (_titlesDisplayGroup == null) return;
    Object master = _masterObject();
    _titlesDisplayGroup.setObjectArray(_titleObjects(master));
    _detailDisplayGroup.setObjectArray(_relatedObjects(master));
    _updateButtons();
  }

  private void _updateButtons() {
    for (int i = 0; i < _buttonList.count(); i++) {
      JButton button = (JButton) _buttonList.objectAtIndex(i);
      button.setEnabled(canPerformActionNamed(button.getActionCommand()));
    }
  }

  public void displayGroupDidChange(EODisplayGroup displayGroup) {
    _updateButtons();
  }

  public void editingContextChanged(EOEditingContext editingContext, EOEnterpriseObject object, String change) {
    if (change == EOEditingContext.ChangesProcessed || change == EOEditingContext.Reset) _updateUserInterface();
  }

  protected void connectionWasEstablished() {
    component();
    super.connectionWasEstablished();
    _observedEditingContext = _defaultEditingContext();
    if (_observedEditingContext != null) _observedEditingContext.addListener(this);
    _updateUserInterface();
  }

  protected void connectionWasBroken() {
    if (_observedEditingContext != null) _observedEditingContext.removeListener(this);
    _observedEditingContext = null;
    super.connectionWasBroken();
  }

  protected void startListeningToWidget() {
    super.startListeningToWidget();
    for (JButton button : new JButton[] { _addButton, _removeButton, _upButton, _downButton })
      if (button != null) button.addActionListener(this);
    if (_titlesTable != null) _titlesTable.table().addMouseListener(this);
    if (_relationshipTable != null) _relationshipTable.table().addMouseListener(this);
  }

  protected void stopListeningToWidget() {
    super.stopListeningToWidget();
    for (JButton button : new JButton[] { _addButton, _removeButton, _upButton, _downButton })
      if (button != null) button.removeActionListener(this);
    if (_titlesTable != null) _titlesTable.table().removeMouseListener(this);
    if (_relationshipTable != null) _relationshipTable.table().removeMouseListener(this);
  }

  public boolean endEditing() {
    return super.endEditing() && (_titlesDisplayGroup == null || _titlesDisplayGroup.endEditing())
        && (_detailDisplayGroup == null || _detailDisplayGroup.endEditing());
  }

  // ---- actions

  private boolean _enabled() {
    return (_enabledTestButton == null || _enabledTestButton.isEnabled()) && isEditable() && _masterObject() != null;
  }

  public boolean canPerformActionNamed(String actionName) {
    if (!isActionNamedEnabled(actionName)) return false;
    if (actionName.equals("add")) return canAdd();
    if (actionName.equals("remove")) return canRemove();
    if (actionName.equals("up")) return canMoveUp();
    if (actionName.equals("down")) return canMoveDown();
    return super.canPerformActionNamed(actionName);
  }

  /** Some title is selected that is not related yet (with link objects: any title). */
  public boolean canAdd() {
    if (!_enabled() || _titlesDisplayGroup == null) return false;
    NSArray related = _linkKey != null ? NSArray.EmptyArray : _relatedObjects(_masterObject());
    for (Object o : _titlesDisplayGroup.selectedObjects()) if (related.indexOfIdenticalObject(o) == NSArray.NotFound) return true;
    return false;
  }

  public void add() {
    if (endEditing()) _addWithObjects(_titlesDisplayGroup.selectedObjects());
  }

  public boolean canRemove() {
    return _enabled() && _detailDisplayGroup != null && _detailDisplayGroup.selectedObjects().count() > 0;
  }

  public void remove() {
    if (endEditing()) _removeWithSelectedObjects(_detailDisplayGroup.selectedObjects());
  }

  private int _selectedDetailIndex() {
    if (_indexKey == null || _detailDisplayGroup == null || _detailDisplayGroup.selectedObjects().count() != 1) return -1;
    return _detailDisplayGroup.displayedObjects().indexOfIdenticalObject(_detailDisplayGroup.selectedObject());
  }

  public boolean canMoveUp() {
    return _enabled() && _selectedDetailIndex() > 0;
  }

  public boolean canMoveDown() {
    int index = _selectedDetailIndex();
    return _enabled() && index >= 0 && index < _detailDisplayGroup.displayedObjects().count() - 1;
  }

  public void up() {
    _move(-1);
  }

  public void down() {
    _move(1);
  }

  private void _move(int offset) {
    int index = _selectedDetailIndex();
    if (!endEditing() || index < 0) return;
    NSMutableArray objects = new NSMutableArray(_detailDisplayGroup.displayedObjects());
    int other = index + offset;
    if (other < 0 || other >= objects.count()) return;
    Object moved = objects.objectAtIndex(index);
    objects.replaceObjectAtIndex(objects.objectAtIndex(other), index);
    objects.replaceObjectAtIndex(moved, other);
    _renumber(objects);
    _updateUserInterface();
  }

  private void _renumber(NSArray objects) {
    if (_indexKey == null) return;
    for (int i = 0; i < objects.count(); i++) {
      EOEnterpriseObject object = (EOEnterpriseObject) objects.objectAtIndex(i);
      Object index = object.valueForKey(_indexKey);
      if (!(index instanceof Number) || ((Number) index).intValue() != i) object.takeValueForKey(Integer.valueOf(i), _indexKey);
    }
  }

  /**
   * Relates the values to the master object: directly, or through a new link object whose link
   * key is the value. Values already related are skipped. The new objects end up selected.
   */
  protected void _addWithObjects(NSArray values) {
    Object master = _masterObject();
    if (!(master instanceof EOEnterpriseObject) || values == null || _relationshipKey == null) return;
    EOEnterpriseObject masterObject = (EOEnterpriseObject) master;
    NSArray related = _relatedObjects(master);
    NSMutableArray added = new NSMutableArray();
    int nextIndex = 0;
    if (_indexKey != null)
      for (Object o : related) {
        Object index = ((EOEnterpriseObject) o).valueForKey(_indexKey);
        if (index instanceof Number) nextIndex = Math.max(nextIndex, ((Number) index).intValue() + 1);
      }
    for (Object value : values) {
      if (value == null) continue;
      if (_linkKey != null) {
        boolean linked = false;
        for (Object o : related) linked |= ((EOEnterpriseObject) o).valueForKey(_linkKey) == value;
        if (linked) continue;
        EOEnterpriseObject link = masterObject.classDescription().classDescriptionForDestinationKey(_relationshipKey).createInstance();
        _defaultEditingContext().insertObject(link);
        if (_indexKey != null) link.takeValueForKey(Integer.valueOf(nextIndex++), _indexKey);
        masterObject.addObjectToBothSidesOfRelationshipWithKey(link, _relationshipKey);
        link.takeValueForKey(value, _linkKey);
        related = related.arrayByAddingObject(link);
        added.addObject(link);
      } else if (related.indexOfIdenticalObject(value) == NSArray.NotFound) {
        masterObject.addObjectToBothSidesOfRelationshipWithKey(value, _relationshipKey);
        related = related.arrayByAddingObject(value);
        added.addObject(value);
      }
    }
    _updateUserInterface();
    if (_detailDisplayGroup != null) _detailDisplayGroup.setSelectedObjects(added);
  }

  /** Unrelates the objects from the master object; link objects are deleted. */
  protected void _removeWithSelectedObjects(NSArray selectedObjects) {
    Object master = _masterObject();
    if (!(master instanceof EOEnterpriseObject) || selectedObjects == null || _relationshipKey == null) return;
    EOEnterpriseObject masterObject = (EOEnterpriseObject) master;
    for (Object o : selectedObjects) {
      masterObject.removeObjectFromBothSidesOfRelationshipWithKey(o, _relationshipKey);
      if (_linkKey != null) _defaultEditingContext().deleteObject((EOEnterpriseObject) o);
    }
    _renumber(_relatedObjects(master));
    _updateUserInterface();
  }

  // ---- events

  public void actionPerformed(ActionEvent event) {
    Object source = event != null ? event.getSource() : null;
    String action = source == _addButton ? "add" : source == _removeButton ? "remove" : source == _upButton ? "up" : source == _downButton ? "down" : null;
    if (action != null && canPerformActionNamed(action)) {
      if (action.equals("add")) add();
      else if (action.equals("remove")) remove();
      else if (action.equals("up")) up();
      else down();
      EOSwingUtilities.eventEnded();
    }
    _updateButtons();
  }

  /** A double-click on a title adds it. */
  public void mouseClicked(MouseEvent event) {
    if (event.getClickCount() == 2 && _titlesTable != null && event.getSource() == _titlesTable.table() && canAdd()) {
      add();
      EOSwingUtilities.eventEnded();
    }
  }

  public void mousePressed(MouseEvent event) {
  }

  public void mouseReleased(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  // ---- table binding

  /** Shows a display group in a JTable, keeps the selections in step and writes edits back. */
  private class _TableAssociation extends AbstractTableModel implements EODisplayGroup.Listener, ListSelectionListener {
    private final JTable _table;
    private final EODisplayGroup _displayGroup;
    private final String[] _keys, _headers;
    private final boolean[] _disabled;
    private final Map<String, String[]> _popUps = _popUps();
    private NSArray _shown = NSArray.EmptyArray;
    private boolean _syncing;

    _TableAssociation(JTable table, EODisplayGroup displayGroup, String[] keys, String[] headers, boolean[] disabled) {
      _table = table;
      _displayGroup = displayGroup;
      _keys = keys;
      _headers = headers;
      _disabled = disabled;
      table.setModel(this);
      table.getSelectionModel().addListSelectionListener(this);
      displayGroup.addListener(this);
      displayGroup.addEditor(() -> !_table.isEditing() || _table.getCellEditor().stopCellEditing());
      for (int i = 0; i < keys.length; i++) {
        final String[] popUp = _popUps.get(keys[i]);
        table.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer() {
          protected void setValue(Object value) {
            super.setValue(_display(value, popUp));
          }
        });
        if (popUp != null) table.getColumnModel().getColumn(i).setCellEditor(_popUpEditor(popUp));
      }
    }

    private Object _display(Object value, String[] popUp) {
      if (value == NSKeyValueCoding.NullValue) return "";
      return popUp != null && value != null ? NSKeyValueCoding.Utility.valueForKeyPath(value, popUp[1]) : value;
    }

    private DefaultCellEditor _popUpEditor(final String[] popUp) {
      final JComboBox<Object> comboBox = new JComboBox<>();
      comboBox.setRenderer(new DefaultListCellRenderer() {
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
          return super.getListCellRendererComponent(list, _display(value, popUp), index, selected, focus);
        }
      });
      return new DefaultCellEditor(comboBox) {
        public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
          DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
          model.addElement(NSKeyValueCoding.NullValue);
          for (Object o : _sorted(_objectsInEditingContextWithEntityName(_defaultEditingContext(), popUp[0]), popUp[1], true)) model.addElement(o);
          comboBox.setModel(model);
          return super.getTableCellEditorComponent(table, value != null ? value : NSKeyValueCoding.NullValue, selected, row, column);
        }
      };
    }

    public int getRowCount() {
      return _shown.count();
    }

    public int getColumnCount() {
      return _keys.length;
    }

    public String getColumnName(int column) {
      return _headers[column];
    }

    public Object getValueAt(int row, int column) {
      return NSKeyValueCoding.Utility.valueForKeyPath(_shown.objectAtIndex(row), _keys[column]);
    }

    public boolean isCellEditable(int row, int column) {
      return isEditable() && !_disabled[column];
    }

    public void setValueAt(Object value, int row, int column) {
      if (value == NSKeyValueCoding.NullValue || "".equals(value)) value = null;
      Object object = _shown.objectAtIndex(row);
      Object old = NSKeyValueCoding.Utility.valueForKeyPath(object, _keys[column]);
      if (value == old || (value != null && value.equals(old))) return;
      NSKeyValueCoding.Utility.takeValueForKeyPath(object, value, _keys[column]);
      EOSwingUtilities.eventEnded();
    }

    public void displayGroupDidChange(EODisplayGroup displayGroup) {
      NSArray objects = displayGroup.displayedObjects();
      _syncing = true;
      try {
        if (!objects.equals(_shown)) {
          if (_table.isEditing()) _table.getCellEditor().cancelCellEditing();
          _shown = objects;
          fireTableDataChanged();
        } else {
          _table.repaint();
        }
        ListSelectionModel selection = _table.getSelectionModel();
        selection.clearSelection();
        for (Object o : displayGroup.selectedObjects()) {
          int row = _shown.indexOfIdenticalObject(o);
          if (row >= 0) selection.addSelectionInterval(row, row);
        }
      } finally {
        _syncing = false;
      }
    }

    public void valueChanged(ListSelectionEvent event) {
      if (_syncing || event.getValueIsAdjusting()) return;
      NSMutableArray selected = new NSMutableArray();
      for (int row : _table.getSelectedRows()) if (row < _shown.count()) selected.addObject(_shown.objectAtIndex(row));
      _displayGroup.setSelectedObjects(selected);
    }
  }
}
