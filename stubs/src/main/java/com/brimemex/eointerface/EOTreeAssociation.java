// Stand-in for the framework's EOTreeAssociation: shows the objects of a display group as the
// top level of a JTree (its root stays hidden); each node's children come from the "children"
// aspect key and its text from the "value" aspect key. Tree selection goes back to the group.
package com.brimemex.eointerface;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class EOTreeAssociation implements EODisplayGroup.Listener {
  private static final Object ROOT = new Object();
  private final JTree _tree;
  private final Map<String, String> _keys = new HashMap<>();
  private EODisplayGroup _displayGroup;

  public EOTreeAssociation(JTree tree) {
    _tree = tree;
  }

  public void bindAspect(String aspect, EODisplayGroup displayGroup, String key) {
    _keys.put(aspect, key);
    if (_displayGroup != displayGroup) {
      _displayGroup = displayGroup;
      displayGroup.addListener(this);
      _tree.setCellRenderer(new DefaultTreeCellRenderer() {
        public java.awt.Component getTreeCellRendererComponent(JTree t, Object v, boolean s, boolean e, boolean l, int r, boolean f) {
          return super.getTreeCellRendererComponent(t, _title(v), s, e, l, r, f);
        }
      });
      _tree.addTreeSelectionListener(event -> {
        TreePath path = _tree.getSelectionPath();
        if (path != null && path.getPathCount() == 2) _displayGroup.setSelectedObject(path.getLastPathComponent());
      });
      displayGroupDidChange(displayGroup);
    }
  }

  /** Disabled associations show but do not let the user edit the tree's values. */
  public void setExplicitlyDisabled(boolean flag) {
    _tree.setEditable(!flag);
  }

  private String _title(Object node) {
    if (node == ROOT || node == null) return "";
    String key = _keys.get("value");
    Object title = key != null ? NSKeyValueCoding.Utility.valueForKeyPath(node, key) : node;
    return title != null ? title.toString() : "";
  }

  private NSArray _children(Object node) {
    if (node == ROOT) return _displayGroup != null ? _displayGroup.displayedObjects() : NSArray.EmptyArray;
    String key = _keys.get("children");
    Object children = key != null ? NSKeyValueCoding.Utility.valueForKeyPath(node, key) : null;
    return children instanceof NSArray ? (NSArray) children : NSArray.EmptyArray;
  }

  /** Rebuilds the tree when the objects change; expansion is not kept. */
  public void displayGroupDidChange(EODisplayGroup displayGroup) {
    NSArray shown = displayGroup.displayedObjects();
    if (_tree.getModel() instanceof Model && shown.equals(((Model) _tree.getModel())._top)) return;
    _tree.setModel(new Model(shown));
  }

  private class Model implements TreeModel {
    final NSArray _top;
    Model(NSArray top) { _top = top; }
    public Object getRoot() { return ROOT; }
    public Object getChild(Object parent, int index) { return _children(parent).objectAtIndex(index); }
    public int getChildCount(Object parent) { return _children(parent).count(); }
    public boolean isLeaf(Object node) { return node != ROOT && _children(node).count() == 0; }
    public void valueForPathChanged(TreePath path, Object newValue) { }
    public int getIndexOfChild(Object parent, Object child) { return _children(parent).indexOfIdenticalObject(child); }
    public void addTreeModelListener(TreeModelListener l) { }
    public void removeTreeModelListener(TreeModelListener l) { }
  }
}
