/*
 * Lets the user pick properties for a D2WSAOperation, using a tree of properties in place of the
 * usual list of titles. Double-clicking tree rows or pressing Add builds a dotted key path from
 * each selected tree path. The Create button asks the user to type a key path instead. Both routes
 * resolve the key path through the enclosing D2WSADocument's propertyWithKeyPath and pass the
 * results to _addWithObjects. The listener methods connect the Create button and the tree to this
 * controller. generateComponent places an empty view under the relationship table to serve as the
 * subcontroller area.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.common.D2WSAProperty;
import com.brimemex.d2wsassistant.ui.D2WSAOperation;
import com.brimemex.eoapplication.EODialogs;
import com.brimemex.eoapplication.EOUserInterfaceParameters;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eoapplication._EOWidgetUtilities;
import com.brimemex.eogeneration.EOMultipleValuesEnumerationController;
import com.brimemex.eogeneration.EOTreeController;
import com.brimemex.eointerface.EODisplayGroup;
import com.brimemex.eointerface.EOTreeAssociation;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.eointerface.swing.EOTable;
import com.brimemex.eointerface.swing.EOViewLayout;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class D2WSAPropertySelectController extends EOMultipleValuesEnumerationController implements TreeSelectionListener {
	
	/**
	 * Set only in _buttons, so it is null until the buttons are built; the listener methods check
	 * for that.
	 */
	private JButton _createButton = null;
	/**
	 * Set only in _titlesWidget; canAdd, add and the listener methods all check it for null.
	 */
	private JTree _tree = null;

	public D2WSAPropertySelectController() {
		super();
	}

	public D2WSAPropertySelectController(EOXMLUnarchiver xmlUnarchiver) {
		super(xmlUnarchiver);
	}
	
    /**
     * Finds the D2WSADocument controller above this one, which turns an operation plus a key path
     * into a property object.
     */
    private D2WSADocument _documentController() {
        return (D2WSADocument)supercontroller(D2WSADocument.class);
    }

	/**
	 * An action that is not enabled returns false without asking further; only "create" gets its
	 * own test, and every other name goes to the superclass.
	 */
	public boolean canPerformActionNamed(String actionName) {
		if (isActionNamedEnabled(actionName)) {
			if (actionName.equals("create")) {
				return canCreate();
			} else {
				return super.canPerformActionNamed(actionName);
			}
		}
		return false;
	}

	public boolean canCreate() {
		// With no _enabledTestButton, creating counts as enabled.
		boolean enabled = (_enabledTestButton != null) ? _enabledTestButton.isEnabled() : true;
		return (enabled && isEditable() && _masterObject() != null);
	}

	public void create() {
		// Pending edits are committed first; if they fail, nothing is created.
		if (!endEditing()) {
			return;
		}
		// Repeats the canCreate test because create can also be reached from a button click.
		boolean enabled = (_enabledTestButton != null) ? _enabledTestButton.isEnabled() : true;
		D2WSAOperation operation = (D2WSAOperation) _masterObject();
		if (enabled && isEditable() && operation != null) {
			String keyPath = EODialogs.runStringInputDialog(
					EOUserInterfaceParameters.localizedString("Add Key Path"),
					EOUserInterfaceParameters.localizedString("Please enter a key path") + EOUserInterfaceParameters._localizedColon(),
					EOUserInterfaceParameters.localizedString("Add Key Path"),
					null,
					256,
					null,
					"addKeyPath",
					false,
					1);
			// A null key path, or one the document resolves to null, adds nothing.
			if (keyPath != null) {
				Object property = _documentController().propertyWithKeyPath(operation, keyPath);
				if (property != null) {
					_addWithObjects(new NSArray(property));
				}
			}
		}
	}

	public boolean canAdd() {
		boolean enabled = (_enabledTestButton != null) ? _enabledTestButton.isEnabled() : true;
		return (enabled && _tree != null && isEditable() && _tree.getSelectionCount() > 0 && _masterObject() != null);
	}

	public void add() {
		// The body runs only once pending edits have been committed.
		if (endEditing()) {
			boolean enabled = (_enabledTestButton != null) ? _enabledTestButton.isEnabled() : true;
			if (enabled && _tree != null && isEditable() && _masterObject() != null) {
				D2WSADocument controller = _documentController();
				D2WSAOperation operation = (D2WSAOperation)_masterObject();
				// Turns each selected Swing TreePath into an NSArray of its node objects, one
				// entry per selected row.
				NSArray paths = EOTreeController._SelectionUtilities.objectPathsForPaths(_tree.getSelectionPaths());
				int pathCount = paths.count();
				NSMutableArray properties = new NSMutableArray(pathCount);
				for (int i = 0; i < pathCount; i++) {
					String keyPath = null;
					NSArray path = (NSArray)paths.objectAtIndex(i);
					int pathElementCount = path.count();
					for (int j = 0; j < pathElementCount; j++) {
						Object pathElement = path.objectAtIndex(j);
						// Nodes that are not D2WSAProperty, such as the hidden root, add nothing
						// to the key path.
						if (pathElement instanceof D2WSAProperty) {
							String keyPathElement = ((D2WSAProperty)pathElement).name();
							// For example, the path root, customer, address yields "customer" and
							// then "customer.address".
							keyPath = (keyPath != null) ? (keyPath + '.' + keyPathElement) : keyPathElement;
						}
					}
					// A selected path that contains no property nodes is skipped.
					if (keyPath != null) {
						properties.addObject(controller.propertyWithKeyPath(operation, keyPath));
					}
				}
				_addWithObjects(properties);
			}
		}
	}

	/**
	 * Registers this controller as listener on the Create button and the tree;
	 * stopListeningToWidget removes exactly the same listeners.
	 */
	protected void startListeningToWidget() {
		super.startListeningToWidget();
		if (_createButton != null) {
			_createButton.addActionListener(this);
		}
		if (_tree != null) {
			_tree.addMouseListener(this);
			_tree.addTreeSelectionListener(this);
		}
	}

	protected void stopListeningToWidget() {
		super.stopListeningToWidget();
		if (_createButton != null) {
			_createButton.removeActionListener(this);
		}
		if (_tree != null) {
			_tree.removeMouseListener(this);
			_tree.removeTreeSelectionListener(this);
		}
	}

	/**
	 * After a Create click the event still goes on to the superclass, which handles the other
	 * buttons.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		if (actionEvent != null) {
			if (actionEvent.getSource() == _createButton) {
				create();
				EOSwingUtilities.eventEnded();
			}
		}
		super.actionPerformed(actionEvent);
	}

	public void mouseClicked(MouseEvent mouseEvent) {
		if (mouseEvent.getClickCount() == 2) {
			// A double-click on a tree row adds the selection. A double-click on empty tree space
			// falls through to the superclass.
			if (mouseEvent.getSource() == _tree && _tree.getRowForLocation(mouseEvent.getX(), mouseEvent.getY()) >= 0) {
				add();
				EOSwingUtilities.eventEnded();
				return;
			} else if (mouseEvent.getSource() == _relationshipTable.table()) {
				return;
			}
		}
		super.mouseClicked(mouseEvent);
	}

	/**
	 * Each selection change refreshes the user interface, since canAdd depends on the tree's
	 * selection count.
	 */
	public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
		_updateUserInterface();
		EOSwingUtilities.eventEnded();
	}

	protected boolean _tableColumnForKeyShouldBeExplicitlyDisabled(String tableName, String canChangeAssignmentKey, String canMakeNullAssignmentKey) {
		// Also disables any column whose table name has a dot after its first character. For
		// example, "customer.name" gives indexOf 8, so that column is disabled.
		return (super._tableColumnForKeyShouldBeExplicitlyDisabled(tableName, canChangeAssignmentKey, canMakeNullAssignmentKey) || tableName.indexOf('.') > 0);
	}

	protected int _widthForTable(NSArray tableNameKeys, boolean detailTable) {
		// Fixed sizes; the table name keys play no part.
		return detailTable ? 260 : 140;
	}

	protected int _heightForTables() {
		return 120;
	}

	protected NSMutableArray _buttons() {
		// Order: Add, Create, Remove, then Up and Down only when an index key exists.
		NSMutableArray buttons = new NSMutableArray(5);
		_addButton = _newButton("add", "Add", buttons);
		_createButton = _newButton("create", "Create", buttons);
		_removeButton = _newButton("remove", "Remove", buttons);
		if (indexKey() != null) {
			_upButton = _newButton("up", "Up", buttons);
			_downButton = _newButton("down", "Down", buttons);
		}
		return buttons;
	}

	protected JComponent _titlesWidget() {
		_tree = new JTree();
		_tree.setRootVisible(false);
		_tree.setShowsRootHandles(true);
		_tree.setFont(EOUserInterfaceParameters._widgetFont);
		// A toggle click count of 0 keeps double-clicks from expanding or collapsing nodes,
		// leaving them free for add.
		_tree.setToggleClickCount(0);
		JScrollPane scrollPane = new JScrollPane(_tree);
		scrollPane.setSize(60,60);
		return scrollPane;
	}

	protected void _createTableColumnAssociationsAndAddThemToArray(NSMutableArray associations, NSArray tableNames, String configurationName, EODisplayGroup displayGroup, EOTable eoTable, String oneColumnTableTitle, String oneColumnTableTitleEntityName,  String oneColumnTableTitleAssociationName) {
		// When there is no EOTable but the tree exists, the tree is bound to the display group's
		// "children" and "name" keys instead of table columns.
		if (eoTable == null && _tree != null) {
			EOTreeAssociation association = new EOTreeAssociation(_tree);
			association.bindAspect("children", displayGroup, "children");
			association.bindAspect("value", displayGroup, "name");
			association.setExplicitlyDisabled(true);
			associations.addObject(association);
		} else {
			super._createTableColumnAssociationsAndAddThemToArray(associations, tableNames, configurationName, displayGroup, eoTable, oneColumnTableTitle, oneColumnTableTitleEntityName, oneColumnTableTitleAssociationName);
		}
	}

	protected void generateComponent() {
		super.generateComponent();

		JComponent parent = component();
		JComponent subcontroller = widget();

		// Grows the parent by a small border and stores the new sizes before adding a view at that
		// new bottom edge.
		int parentHeight = parent.getHeight() + EOUserInterfaceParameters._smallBorder;
		int subcontrollerHeight = subcontroller.getHeight();

		parent.setSize(parent.getWidth(), parentHeight);
		EOViewLayout._setLastKnownSize(parent);
		subcontroller.setSize(subcontroller.getWidth(), subcontrollerHeight);
		EOViewLayout._setLastKnownSize(subcontroller);

		// The added view is as wide as the relationship table and starts at zero height; it
		// becomes the subcontroller area.
		JComponent view = _EOWidgetUtilities.newView(_relationshipTable.getWidth(), 0);
		parent.add(view);
		view.setLocation(0, parentHeight);
		EOViewLayout._setLastKnownSize(view);
		// Derive the autosizing mask of view from the one of _relationshipTable.
		EOViewLayout._setAutosizingMask(view, (EOViewLayout._autosizingMask(_relationshipTable) & 0x13) | 8);
		setSubcontrollerArea(view);
	}
	
	public EODisplayGroup newTitlesDisplayGroup() {		
		EODisplayGroup displayGroup = super.newTitlesDisplayGroup();
		if (displayGroup != null) {
			// Makes a fetch select the first title straight away.
			displayGroup.setSelectsFirstObjectAfterFetch(true);
		}
		return displayGroup;
	}

}
