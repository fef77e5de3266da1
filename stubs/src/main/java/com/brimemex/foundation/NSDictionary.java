// Stand-in for the framework's NSDictionary: an immutable, serializable key -> value table (keeps insertion
// order) with key-value access (valueForKey = objectForKey).
package com.brimemex.foundation;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary implements Serializable, NSKeyValueCoding {
  private static final long serialVersionUID = 1L;

  public static final NSDictionary EmptyDictionary = new NSDictionary();

  protected final LinkedHashMap<Object, Object> _map = new LinkedHashMap<>();

  public NSDictionary() {
  }

  /**
   * A pair whose key or value is null is skipped without notice in this stub, whereas the
   * framework's NSDictionary throws an IllegalArgumentException for null keys or values.
   */
  public NSDictionary(Object[] values, Object[] keys) {
    if (values != null && keys != null) {
      for (int i = 0; i < Math.min(values.length, keys.length); i++) {
        if (keys[i] != null && values[i] != null) _map.put(keys[i], values[i]);
      }
    }
  }

  public NSDictionary(NSDictionary dictionary) {
    if (dictionary != null) _map.putAll(dictionary._map);
  }

  public int count() {
    return _map.size();
  }

  public Object objectForKey(Object key) {
    return key == null ? null : _map.get(key);
  }

  public NSArray allKeys() {
    return new NSArray(_map.keySet());
  }

  public Enumeration<Object> keyEnumerator() {
    return Collections.enumeration(new java.util.ArrayList<>(_map.keySet()));
  }

  public Object valueForKey(String key) {
    return objectForKey(key);
  }

  /** Only a mutable dictionary takes values. */
  public void takeValueForKey(Object value, String key) {
    throw new UnsupportedOperationException("takeValueForKey on an immutable NSDictionary");
  }

  public boolean equals(Object other) {
    return other instanceof NSDictionary && ((NSDictionary) other)._map.equals(_map);
  }

  public int hashCode() {
    return _map.hashCode();
  }

  public String toString() {
    StringBuilder b = new StringBuilder("{");
    for (Map.Entry<Object, Object> e : _map.entrySet()) {
      b.append(e.getKey()).append(" = ");
      Object v = e.getValue();
      b.append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v)).append("; ");
    }
    return b.append("}").toString();
  }
}
