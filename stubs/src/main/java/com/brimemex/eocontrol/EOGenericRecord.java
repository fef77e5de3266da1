// Stand-in for the framework's EOGenericRecord: an enterprise object keeping its values in a table.
// valueForKey/takeValueForKey go through the subclass's own methods first (key(), getKey(), isKey(),
// setKey(..)), then the stored values. Relationship changes use the class description (meta model):
// the addToKey/removeFromKey/setKey methods where the class has them, and the inverse side.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class EOGenericRecord implements EOEnterpriseObject {
  private final LinkedHashMap<String, Object> _values = new LinkedHashMap<>();
  private String _entityName;
  private EOEditingContext _editingContext;

  public EOGenericRecord() {
  }

  /** A record of an entity that has no class of its own (e.g. a row of the server's model). */
  public EOGenericRecord(String entityName) {
    _entityName = entityName;
  }

  public String entityName() {
    if (_entityName != null) return _entityName;
    EOClassDescription d = classDescription();
    return d != null ? d.entityName() : getClass().getSimpleName();
  }

  public EOClassDescription classDescription() {
    return _entityName != null ? EOClassDescription.classDescriptionForEntityName(_entityName)
        : EOClassDescription.classDescriptionForClass(getClass());
  }

  public EOEditingContext editingContext() {
    return _editingContext;
  }

  void _setEditingContext(EOEditingContext editingContext) {
    _editingContext = editingContext;
  }

  public Object storedValueForKey(String key) {
    return _values.get(key);
  }

  /** Stores the value (null removes it); a different value first calls willChange(). */
  public void takeStoredValueForKey(Object value, String key) {
    Object old = _values.get(key);
    if (old == value) return;
    if (old != null && old.equals(value) && !(old instanceof NSArray)) return;
    willChange();
    if (value == null) _values.remove(key);
    else _values.put(key, value);
  }

  private static boolean _isOwnMethod(Method m) {
    return m != null && EOGenericRecord.class.isAssignableFrom(m.getDeclaringClass()) && m.getDeclaringClass() != EOGenericRecord.class;
  }

  public Object valueForKey(String key) {
    Method m = NSKeyValueCoding.DefaultImplementation.accessorMethod(this, key);
    if (_isOwnMethod(m)) return NSKeyValueCoding.DefaultImplementation.invokeMethod(m, this);
    if (m != null && !_values.containsKey(key) && m.getDeclaringClass() == EOGenericRecord.class) {
      return NSKeyValueCoding.DefaultImplementation.invokeMethod(m, this);
    }
    return storedValueForKey(key);
  }

  public void takeValueForKey(Object value, String key) {
    Method m = NSKeyValueCoding.DefaultImplementation.setterMethod(this, key, value);
    if (_isOwnMethod(m)) NSKeyValueCoding.DefaultImplementation.invokeWithArgument(m, this, value);
    else takeStoredValueForKey(value, key);
  }

  /** Tells the editing context (and through it its listeners) that this object is about to change. */
  public void willChange() {
    if (_editingContext != null) _editingContext.objectWillChange(this);
  }

  /** Hook called by EOEditingContext.insertObject after the object is registered. */
  public void awakeFromInsertion(EOEditingContext editingContext) {
  }

  public NSDictionary snapshot() {
    LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    EOClassDescription d = classDescription();
    if (d != null) {
      for (NSArray keys : new NSArray[] {d.attributeKeys(), d.toOneRelationshipKeys(), d.toManyRelationshipKeys()}) {
        for (Object k : keys) {
          EOClassDescription.Relationship r = d.relationshipNamed((String) k);
          if (r == null || !r.derived) values.put((String) k, null);
        }
      }
    }
    values.putAll(_values);
    NSMutableDictionary snapshot = new NSMutableDictionary();
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Object v = e.getValue();
      if (v instanceof NSArray) v = new NSArray((NSArray) v);
      snapshot.setObjectForKey(v == null ? NSKeyValueCoding.NullValue : v, e.getKey());
    }
    return snapshot;
  }

  private static String _capitalized(String key) {
    return Character.toUpperCase(key.charAt(0)) + key.substring(1);
  }

  private boolean _isToMany(String key, Object object) {
    EOClassDescription.Relationship r = _relationship(key);
    if (r != null) return r.toMany;
    return _values.get(key) instanceof NSArray
        || NSKeyValueCoding.DefaultImplementation.methodForArgument(getClass(), "addTo" + _capitalized(key), object) != null;
  }

  private EOClassDescription.Relationship _relationship(String key) {
    EOClassDescription d = classDescription();
    return d == null ? null : d.relationshipNamed(key);
  }

  /** Adds to a to-many (addToKey method, else the stored array) or sets a to-one (setKey method, else stored). */
  public void addObjectToPropertyWithKey(Object object, String key) {
    if (_isToMany(key, object)) {
      Method m = NSKeyValueCoding.DefaultImplementation.methodForArgument(getClass(), "addTo" + _capitalized(key), object);
      if (m != null) {
        NSKeyValueCoding.DefaultImplementation.invokeWithArgument(m, this, object);
      } else {
        Object array = _values.get(key);
        willChange();
        if (!(array instanceof NSMutableArray)) {
          array = array == null ? new NSMutableArray() : new NSMutableArray((NSArray) array);
          _values.put(key, array);
        }
        ((NSMutableArray) array).addObject(object);
      }
    } else {
      takeValueForKey(object, key);
    }
  }

  /** Removes from a to-many (removeFromKey method, else the stored array) or clears a to-one holding the object. */
  public void removeObjectFromPropertyWithKey(Object object, String key) {
    if (_isToMany(key, object)) {
      Method m = NSKeyValueCoding.DefaultImplementation.methodForArgument(getClass(), "removeFrom" + _capitalized(key), object);
      if (m != null) {
        NSKeyValueCoding.DefaultImplementation.invokeWithArgument(m, this, object);
      } else if (_values.get(key) instanceof NSMutableArray && ((NSArray) _values.get(key)).containsObject(object)) {
        willChange();
        ((NSMutableArray) _values.get(key)).removeObject(object);
      }
    } else if (_values.get(key) == object) {
      takeValueForKey(null, key);
    }
  }

  /**
   * Joins the object to this record's relationship and sets the inverse side (from the meta model). A to-one
   * that held another object first lets go of it on both sides.
   */
  public void addObjectToBothSidesOfRelationshipWithKey(Object object, String key) {
    EOClassDescription.Relationship r = _relationship(key);
    String inverse = r == null ? null : r.inverse;
    if (object == null) return;
    if (r != null && !r.toMany) {
      Object old = _values.get(key);
      if (old == object) return;
      if (old instanceof EOEnterpriseObject && inverse != null) ((EOEnterpriseObject) old).removeObjectFromPropertyWithKey(this, inverse);
    }
    if (inverse != null && object instanceof EOEnterpriseObject) {
      EOEnterpriseObject other = (EOEnterpriseObject) object;
      EOClassDescription od = other.classDescription();
      EOClassDescription.Relationship ir = od == null ? null : od.relationshipNamed(inverse);
      if (ir != null && !ir.toMany) {
        Object oldOwner = other.storedValueForKey(inverse);
        if (oldOwner instanceof EOEnterpriseObject && oldOwner != this) {
          ((EOEnterpriseObject) oldOwner).removeObjectFromPropertyWithKey(other, key);
        }
        if (oldOwner == this) inverse = null;
      }
    }
    addObjectToPropertyWithKey(object, key);
    if (inverse != null && object instanceof EOEnterpriseObject) {
      ((EOEnterpriseObject) object).addObjectToPropertyWithKey(this, inverse);
    }
  }

  public void removeObjectFromBothSidesOfRelationshipWithKey(Object object, String key) {
    if (object == null) return;
    removeObjectFromPropertyWithKey(object, key);
    EOClassDescription.Relationship r = _relationship(key);
    if (r != null && r.inverse != null && object instanceof EOEnterpriseObject) {
      ((EOEnterpriseObject) object).removeObjectFromPropertyWithKey(this, r.inverse);
    }
  }

  public String toString() {
    StringBuilder b = new StringBuilder("<").append(entityName());
    for (Map.Entry<String, Object> e : _values.entrySet()) {
      Object v = e.getValue();
      if (!(v instanceof EOEnterpriseObject) && !(v instanceof NSArray)) b.append(' ').append(e.getKey()).append('=').append(v);
    }
    return b.append('>').toString();
  }
}
