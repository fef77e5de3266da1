// Stand-in for the framework's EODisplayGroup: the objects a widget shows, the selected ones among
// them, and the editors (associations) that may hold a pending edit. Listeners hear of every
// change of objects or selection.
package com.brimemex.eointerface;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class EODisplayGroup {
  /** Told when the objects or the selection of a display group change. */
  public interface Listener {
    void displayGroupDidChange(EODisplayGroup displayGroup);
  }

  private NSArray _objects = NSArray.EmptyArray;
  private NSMutableArray _selectedObjects = new NSMutableArray();
  private boolean _selectsFirstObjectAfterFetch;
  private final List<Listener> _listeners = new ArrayList<>();
  private final List<BooleanSupplier> _editors = new ArrayList<>();

  public NSArray allObjects() {
    return _objects;
  }

  public NSArray displayedObjects() {
    return _objects;
  }

  /** Keeps the selected objects that are still there; selects the first if asked to. */
  public void setObjectArray(NSArray objects) {
    _objects = objects != null ? new NSArray(objects) : NSArray.EmptyArray;
    NSMutableArray kept = new NSMutableArray();
    for (Object o : _selectedObjects)
      if (_objects.indexOfIdenticalObject(o) != NSArray.NotFound) kept.addObject(o);
    if (kept.count() == 0 && _selectsFirstObjectAfterFetch && _objects.count() > 0)
      kept.addObject(_objects.objectAtIndex(0));
    _selectedObjects = kept;
    _changed();
  }

  public void setSelectsFirstObjectAfterFetch(boolean flag) {
    _selectsFirstObjectAfterFetch = flag;
  }

  public NSArray selectedObjects() {
    return new NSArray(_selectedObjects);
  }

  public Object selectedObject() {
    return _selectedObjects.count() > 0 ? _selectedObjects.objectAtIndex(0) : null;
  }

  /** Selects those of the given objects that are displayed; unchanged selections tell nobody. */
  public void setSelectedObjects(NSArray objects) {
    NSMutableArray selection = new NSMutableArray();
    if (objects != null)
      for (Object o : objects)
        if (_objects.indexOfIdenticalObject(o) != NSArray.NotFound && selection.indexOfIdenticalObject(o) == NSArray.NotFound)
          selection.addObject(o);
    if (selection.equals(_selectedObjects)) return;
    _selectedObjects = selection;
    _changed();
  }

  public void setSelectedObject(Object object) {
    setSelectedObjects(object != null ? new NSArray(object) : null);
  }

  public void addListener(Listener listener) {
    _listeners.add(listener);
  }

  /** An editor answers whether it could finish (commit) its pending edit. */
  public void addEditor(BooleanSupplier editor) {
    _editors.add(editor);
  }

  public void removeEditor(BooleanSupplier editor) {
    _editors.remove(editor);
  }

  /** Asks every editor to finish its edit; false if one could not. */
  public boolean endEditing() {
    for (BooleanSupplier editor : new ArrayList<>(_editors))
      if (!editor.getAsBoolean()) return false;
    return true;
  }

  private void _changed() {
    for (Listener listener : new ArrayList<>(_listeners)) listener.displayGroupDidChange(this);
  }
}
