// Stand-in for the framework's NSArray: an immutable, serializable list of objects with key-value access
// (valueForKey on an array = array of each element's value).
package com.brimemex.foundation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NSArray implements Serializable, Iterable<Object>, NSKeyValueCoding {
  private static final long serialVersionUID = 1L;

  public static final int NotFound = -1;
  public static final NSArray EmptyArray = new NSArray();

  protected final ArrayList<Object> _objects;

  public NSArray() {
    _objects = new ArrayList<>();
  }

  /**
   * A null object becomes an element here; the framework's NSArray rejects null elements with an
   * IllegalArgumentException, so code that works against this stub can still fail there.
   */
  public NSArray(Object object) {
    this();
    _objects.add(object);
  }

  public NSArray(Object[] objects) {
    this();
    if (objects != null) Collections.addAll(_objects, objects);
  }

  public NSArray(Collection<?> objects) {
    this();
    if (objects != null) _objects.addAll(objects);
  }

  public NSArray(NSArray array) {
    this();
    if (array != null) _objects.addAll(array._objects);
  }

  protected NSArray(int capacity, boolean unused) {
    _objects = new ArrayList<>(Math.max(0, capacity));
  }

  public int count() {
    return _objects.size();
  }

  public Object objectAtIndex(int index) {
    return _objects.get(index);
  }

  public Object lastObject() {
    return _objects.isEmpty() ? null : _objects.get(_objects.size() - 1);
  }

  public Object[] objects() {
    return _objects.toArray();
  }

  /** Unmodifiable java.util view of the elements. */
  public List<Object> asList() {
    return Collections.unmodifiableList(_objects);
  }

  public boolean containsObject(Object object) {
    return _objects.contains(object);
  }

  public int indexOfIdenticalObject(Object object) {
    for (int i = 0; i < _objects.size(); i++) {
      if (_objects.get(i) == object) return i;
    }
    return NotFound;
  }

  public Iterator<Object> iterator() {
    return asList().iterator();
  }

  public NSArray arrayByAddingObject(Object object) {
    NSArray result = new NSArray(this);
    result._objects.add(object);
    return result;
  }

  public NSArray arrayByAddingObjectsFromArray(NSArray array) {
    NSArray result = new NSArray(this);
    if (array != null) result._objects.addAll(array._objects);
    return result;
  }

  public NSArray sortedArrayUsingComparator(Comparator<Object> comparator) {
    NSArray result = new NSArray(this);
    result._objects.sort(comparator);
    return result;
  }

  public NSMutableArray mutableClone() {
    return new NSMutableArray(this);
  }

  public NSArray immutableClone() {
    return new NSArray(this);
  }

  /** Array of each element's value for the key (NullValue for null). */
  public Object valueForKey(String key) {
    // Only @count (and plain count) is answered as a number; other array operators such as @sum or
    // @avg, which the framework's NSArray computes, fall through here to a per-element lookup of
    // that key.
    if ("@count".equals(key) || "count".equals(key)) return Integer.valueOf(count());
    NSMutableArray result = new NSMutableArray(count());
    for (Object o : _objects) {
      Object v = NSKeyValueCoding.Utility.valueForKey(o, key);
      result.addObject(v == null ? NSKeyValueCoding.NullValue : v);
    }
    return result;
  }

  public void takeValueForKey(Object value, String key) {
    for (Object o : _objects) NSKeyValueCoding.Utility.takeValueForKey(o, value, key);
  }

  public String componentsJoinedByString(String separator) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < _objects.size(); i++) {
      if (i > 0) b.append(separator);
      b.append(_objects.get(i));
    }
    return b.toString();
  }

  public static NSArray componentsSeparatedByString(String string, String separator) {
    if (string == null) return EmptyArray;
    NSMutableArray result = new NSMutableArray();
    if (separator == null || separator.isEmpty()) {
      result.addObject(string);
      return result;
    }
    int start = 0;
    int i;
    while ((i = string.indexOf(separator, start)) >= 0) {
      result.addObject(string.substring(start, i));
      start = i + separator.length();
    }
    result.addObject(string.substring(start));
    return result;
  }

  public boolean equals(Object other) {
    return other instanceof NSArray && ((NSArray) other)._objects.equals(_objects);
  }

  public int hashCode() {
    return _objects.hashCode();
  }

  public String toString() {
    StringBuilder b = new StringBuilder("(");
    for (int i = 0; i < _objects.size(); i++) {
      if (i > 0) b.append(", ");
      Object o = _objects.get(i);
      b.append(o instanceof String ? "\"" + o + "\"" : String.valueOf(o));
    }
    return b.append(")").toString();
  }
}
