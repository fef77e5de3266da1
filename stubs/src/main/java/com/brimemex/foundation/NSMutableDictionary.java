// Stand-in for the framework's NSMutableDictionary: the changeable NSDictionary (a null value removes the key).
package com.brimemex.foundation;

public class NSMutableDictionary extends NSDictionary {
  private static final long serialVersionUID = 1L;

  public NSMutableDictionary() {
    super();
  }

  public NSMutableDictionary(Object[] values, Object[] keys) {
    super(values, keys);
  }

  public NSMutableDictionary(NSDictionary dictionary) {
    super(dictionary);
  }

  public void setObjectForKey(Object value, Object key) {
    if (key == null) throw new IllegalArgumentException("setObjectForKey: null key");
    // The framework's NSMutableDictionary throws IllegalArgumentException for a null value instead
    // of removing the key.
    if (value == null) _map.remove(key);
    else _map.put(key, value);
  }

  public Object removeObjectForKey(Object key) {
    return key == null ? null : _map.remove(key);
  }

  /** java.util.Map-like removal. */
  public Object remove(Object key) {
    return removeObjectForKey(key);
  }

  public void addEntriesFromDictionary(NSDictionary dictionary) {
    if (dictionary != null) _map.putAll(dictionary._map);
  }

  public void takeValueForKey(Object value, String key) {
    setObjectForKey(value, key);
  }
}
