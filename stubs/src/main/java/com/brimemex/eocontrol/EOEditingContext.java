// Stand-in for the framework's EOEditingContext: the set of enterprise objects being edited, with their
// global IDs, insertion, deletion with the meta model's delete rules, and change notification.
//
// Listener hook (used by the UI stand-in to refresh):
//   editingContext.addListener(listener) / removeListener(listener), where listener is an
//   EOEditingContext.Listener: void editingContextChanged(EOEditingContext ec, EOEnterpriseObject object, String change).
//   change is
//     Inserted  - right after insertObject (after awakeFromInsertion),
//     Updated   - when object.willChange() is called, i.e. BEFORE the change is made,
//     Deleted   - right after deleteObject marked the object deleted,
//     Reset     - after reset() (object null),
//     ChangesProcessed - once after processRecentChanges() when anything happened since the last time
//                 (object null): the moment to refresh the display.
//   Delete rules (cascade; nullify = the object leaves the inverse side's array or to-one) run in
//   processRecentChanges(). The first change of a user event queues processRecentChanges() on
//   NSDelayedCallbackCenter.defaultCenter() with order 100, so it runs when the event ends
//   (EOSwingUtilities.eventEnded()), before other delayed calls such as the tree selection (700000).
//   Code working outside a user event may call processRecentChanges() itself.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDelayedCallbackCenter;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSUndoManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EOEditingContext {
  public static final String Inserted = "inserted";
  public static final String Updated = "updated";
  public static final String Deleted = "deleted";
  public static final String Reset = "reset";
  public static final String ChangesProcessed = "changesProcessed";

  public static final int ProcessRecentChangesOrder = 100;

  /** Told of every change of the editing context's objects (see the top of this file). */
  public interface Listener {
    void editingContextChanged(EOEditingContext editingContext, EOEnterpriseObject object, String change);
  }

  private static final NSSelector _processRecentChanges = new NSSelector("processRecentChanges");

  private final List<EOEnterpriseObject> _objects = new ArrayList<>();
  private final IdentityHashMap<EOEnterpriseObject, EOGlobalID> _globalIDs = new IdentityHashMap<>();
  private final Map<EOGlobalID, EOEnterpriseObject> _objectsByGlobalID = new HashMap<>();
  private final IdentityHashMap<EOEnterpriseObject, Boolean> _deleted = new IdentityHashMap<>();
  private final List<EOEnterpriseObject> _pendingDeletes = new ArrayList<>();
  private final List<Listener> _listeners = new CopyOnWriteArrayList<>();
  private final NSUndoManager _undoManager = new NSUndoManager();
  private boolean _hasRecentChanges;
  private boolean _processing;

  public EOEditingContext() {
  }

  public void addListener(Listener listener) {
    _listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    _listeners.remove(listener);
  }

  private void _notify(EOEnterpriseObject object, String change) {
    for (Listener l : _listeners) l.editingContextChanged(this, object, change);
  }

  private void _recentChange() {
    if (!_hasRecentChanges) {
      _hasRecentChanges = true;
      NSDelayedCallbackCenter.defaultCenter().performSelector(_processRecentChanges, this, null, ProcessRecentChangesOrder);
    }
  }

  private static void _attach(EOEnterpriseObject object, EOEditingContext editingContext) {
    if (object instanceof EOGenericRecord) ((EOGenericRecord) object)._setEditingContext(editingContext);
  }

  /**
   * Registers a new object under a temporary global ID, gives each of its to-many relationships an empty
   * NSMutableArray, then calls awakeFromInsertion. An object already registered is left alone; a deleted one
   * comes back.
   */
  public void insertObject(EOEnterpriseObject object) {
    if (object == null) return;
    if (_globalIDs.containsKey(object)) {
      if (_deleted.remove(object) != null) {
        _pendingDeletes.remove(object);
        _objects.add(object);
        _recentChange();
        _notify(object, Inserted);
      }
      return;
    }
    _register(object, new EOTemporaryGlobalID());
    EOClassDescription d = object.classDescription();
    if (d != null) {
      for (Object key : d.toManyRelationshipKeys()) {
        if (!d.relationshipNamed((String) key).derived && object.storedValueForKey((String) key) == null) {
          object.takeStoredValueForKey(new NSMutableArray(), (String) key);
        }
      }
    }
    object.awakeFromInsertion(this);
    _recentChange();
    _notify(object, Inserted);
  }

  private void _register(EOEnterpriseObject object, EOGlobalID globalID) {
    _objects.add(object);
    _globalIDs.put(object, globalID);
    _objectsByGlobalID.put(globalID, object);
    _attach(object, this);
  }

  /** Registers an object that already exists elsewhere (e.g. a record read from a server) under its global ID. */
  public void recordObject(EOEnterpriseObject object, EOGlobalID globalID) {
    if (object != null && globalID != null && !_globalIDs.containsKey(object)) _register(object, globalID);
  }

  /**
   * Marks the object deleted (it leaves registeredObjects at once); its delete rules run in
   * processRecentChanges(). Objects not in this editing context are ignored.
   */
  public void deleteObject(EOEnterpriseObject object) {
    if (object == null || !_globalIDs.containsKey(object) || _deleted.containsKey(object)) return;
    _deleted.put(object, Boolean.TRUE);
    _objects.remove(object);
    _pendingDeletes.add(object);
    _recentChange();
    _notify(object, Deleted);
  }

  /** Runs the delete rules of the objects deleted since the last call, then tells the listeners. */
  public void processRecentChanges() {
    if (_processing) return;
    _processing = true;
    try {
      while (!_pendingDeletes.isEmpty()) {
        EOEnterpriseObject object = _pendingDeletes.remove(0);
        EOClassDescription d = object.classDescription();
        if (d != null) d.propagateDeleteForObject(object, this);
      }
    } finally {
      _processing = false;
    }
    if (_hasRecentChanges) {
      _hasRecentChanges = false;
      _notify(null, ChangesProcessed);
    }
  }

  /** Called by EOGenericRecord.willChange(). */
  public void objectWillChange(EOEnterpriseObject object) {
    _recentChange();
    _notify(object, Updated);
  }

  /** The objects of this editing context that are not deleted, in insertion order. */
  public NSArray registeredObjects() {
    return new NSArray(_objects);
  }

  public EOGlobalID globalIDForObject(EOEnterpriseObject object) {
    return object == null ? null : _globalIDs.get(object);
  }

  public EOEnterpriseObject objectForGlobalID(EOGlobalID globalID) {
    return globalID == null ? null : _objectsByGlobalID.get(globalID);
  }

  public NSUndoManager undoManager() {
    return _undoManager;
  }

  /** Forgets every object. */
  public void reset() {
    for (EOEnterpriseObject o : _globalIDs.keySet()) _attach(o, null);
    _objects.clear();
    _globalIDs.clear();
    _objectsByGlobalID.clear();
    _deleted.clear();
    _pendingDeletes.clear();
    _undoManager.removeAllActions();
    NSDelayedCallbackCenter.defaultCenter().cancelPerformSelector(_processRecentChanges, this, null);
    _hasRecentChanges = false;
    _notify(null, Reset);
  }
}
