// Stand-in for the framework's EOTreeController: a JTree of the object shown by the enclosing form.
// A node is an object itself: its "children" (NSArray), "title", "icon" (a javax.swing.Icon or null)
// and "isLeaf" are read with key-value coding. The tree is rebuilt whenever the user interface is
// updated, keeping expanded and selected objects; selectionDidChange(added, removed) is called when
// the selected objects change.
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class EOTreeController extends EOComponentController {
  private JTree _tree;
  private final _Model _model = new _Model();
  private NSArray _selectedObjects = NSArray.EmptyArray;
  private boolean _restoring;
  private Object _shownRoot;

  public EOTreeController() {
    super();
  }

  public EOTreeController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  /** Helpers for tree paths. */
  public static class _SelectionUtilities {
    /** One NSArray of objects per tree path (tree nodes holding objects are unwrapped). */
    public static NSArray objectPathsForPaths(TreePath[] paths) {
      NSMutableArray result = new NSMutableArray();
      if (paths != null) {
        for (TreePath path : paths) {
          NSMutableArray objects = new NSMutableArray();
          for (Object node : path.getPath()) objects.addObject(node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : node);
          result.addObject(objects);
        }
      }
      return result;
    }
  }

  private static Object _value(Object object, String key) {
    try {
      return NSKeyValueCoding.Utility.valueForKey(object, key);
    } catch (NSKeyValueCoding.UnknownKeyException e) {
      return null;
    }
  }

  private static NSArray _children(Object object) {
    Object children = _value(object, "children");
    return children instanceof NSArray ? (NSArray) children : NSArray.EmptyArray;
  }

  private final class _Model implements TreeModel {
    private final List<TreeModelListener> _listeners = new ArrayList<>();

    public Object getRoot() {
      return _shownRoot;
    }

    public Object getChild(Object parent, int index) {
      return _children(parent).objectAtIndex(index);
    }

    public int getChildCount(Object parent) {
      return _children(parent).count();
    }

    public boolean isLeaf(Object node) {
      return Boolean.TRUE.equals(_value(node, "isLeaf"));
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
      return _children(parent).indexOfIdenticalObject(child);
    }

    public void addTreeModelListener(TreeModelListener l) {
      _listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
      _listeners.remove(l);
    }

    void structureChanged() {
      TreeModelEvent event = new TreeModelEvent(this, _shownRoot != null ? new Object[] { _shownRoot } : null);
      for (TreeModelListener l : new ArrayList<>(_listeners)) l.treeStructureChanged(event);
    }
  }

  protected void generateComponent() {
    _tree = new JTree(_model);
    _tree.setRootVisible(true);
    _tree.setShowsRootHandles(true);
    _tree.setCellRenderer(new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
        Object title = _value(value, "title");
        super.getTreeCellRendererComponent(tree, title != null ? title.toString() : "", selected, expanded, leaf, row, focus);
        Object icon = _value(value, "icon");
        if (icon instanceof Icon) setIcon((Icon) icon);
        return this;
      }
    });
    _tree.addTreeSelectionListener(e -> {
      if (!_restoring) _selectionChanged();
    });
    JScrollPane scrollPane = new JScrollPane(_tree);
    scrollPane.setPreferredSize(new Dimension(280, 400));
    setComponent(scrollPane);
  }

  public JTree widget() {
    component();
    return _tree;
  }

  private Object _rootObject() {
    EOFormController form = (EOFormController) supercontroller(EOFormController.class);
    return form != null ? form.selectedObject() : null;
  }

  private void _selectionChanged() {
    NSArray old = _selectedObjects;
    NSMutableArray now = new NSMutableArray();
    TreePath[] paths = _tree.getSelectionPaths();
    if (paths != null) for (TreePath p : paths) now.addObject(p.getLastPathComponent());
    _selectedObjects = now;
    if (_sameObjects(old, now)) return;
    NSMutableArray added = new NSMutableArray(), removed = new NSMutableArray();
    for (Object o : now) if (old.indexOfIdenticalObject(o) == NSArray.NotFound) added.addObject(o);
    for (Object o : old) if (now.indexOfIdenticalObject(o) == NSArray.NotFound) removed.addObject(o);
    selectionDidChange(added, removed);
  }

  private static boolean _sameObjects(NSArray a, NSArray b) {
    if (a.count() != b.count()) return false;
    for (int i = 0; i < a.count(); i++) if (a.objectAtIndex(i) != b.objectAtIndex(i)) return false;
    return true;
  }

  /** Called when the selected objects changed. */
  protected void selectionDidChange(NSArray addedObjects, NSArray removedObjects) {
  }

  public NSArray selectedObjects() {
    return _selectedObjects;
  }

  public Object selectedObject() {
    return _selectedObjects.count() > 0 ? _selectedObjects.objectAtIndex(0) : null;
  }

  public NSArray selectedObjectPaths() {
    return _tree != null ? _SelectionUtilities.objectPathsForPaths(_tree.getSelectionPaths()) : NSArray.EmptyArray;
  }

  /** The path from the root to the object (by identity), or null. */
  private TreePath _pathTo(Object object) {
    if (_shownRoot == null || object == null) return null;
    List<Object> path = new ArrayList<>();
    path.add(_shownRoot);
    return _find(path, object) ? new TreePath(path.toArray()) : null;
  }

  private boolean _find(List<Object> path, Object object) {
    Object last = path.get(path.size() - 1);
    if (last == object) return true;
    if (path.size() > 16 || _model.isLeaf(last)) return false;
    NSArray children = _children(last);
    for (int i = 0; i < children.count(); i++) {
      path.add(children.objectAtIndex(i));
      if (_find(path, object)) return true;
      path.remove(path.size() - 1);
    }
    return false;
  }

  /** Selects the object (null: nothing), showing its path. */
  public void setSelectedObject(Object object) {
    component();
    _reload();
    TreePath path = _pathTo(object);
    if (path == null) _tree.clearSelection();
    else {
      _tree.setSelectionPath(path);
      _tree.scrollPathToVisible(path);
    }
  }

  /** Rebuilds the tree from the root object, keeping expanded and selected objects where they still are. */
  private void _reload() {
    Object root = _rootObject();
    List<Object> expanded = new ArrayList<>();
    boolean newRoot = root != _shownRoot;
    if (!newRoot && _shownRoot != null) {
      java.util.Enumeration<TreePath> e = _tree.getExpandedDescendants(new TreePath(_shownRoot));
      while (e != null && e.hasMoreElements()) expanded.add(e.nextElement().getLastPathComponent());
    }
    NSArray selected = _selectedObjects;
    _restoring = true;
    try {
      _shownRoot = root;
      _model.structureChanged();
      if (root != null) {
        if (newRoot) {
          expanded.add(root);
          expanded.addAll(_children(root).asList());
        }
        for (Object o : expanded) {
          TreePath p = _pathTo(o);
          if (p != null) _tree.expandPath(p);
        }
        List<TreePath> paths = new ArrayList<>();
        for (Object o : selected) {
          TreePath p = _pathTo(o);
          if (p != null) paths.add(p);
        }
        _tree.setSelectionPaths(paths.toArray(new TreePath[0]));
      }
    } finally {
      _restoring = false;
    }
    _selectionChanged();
  }

  protected void _updateUserInterface() {
    if (_tree != null) _reload();
  }
}
