// Stand-in for the framework's NSMutableSet: an insertion-ordered set of objects.
package com.brimemex.foundation;

import java.io.Serializable;
import java.util.LinkedHashSet;

public class NSMutableSet implements Serializable {
  private static final long serialVersionUID = 1L;

  private final LinkedHashSet<Object> _set = new LinkedHashSet<>();

  public NSMutableSet() {
  }

  public void addObject(Object object) {
    // Null is skipped silently here, whereas the framework's NSMutableSet throws
    // IllegalArgumentException for it.
    if (object != null) _set.add(object);
  }

  public void addObjectsFromArray(NSArray array) {
    if (array != null) for (Object o : array) addObject(o);
  }

  public boolean containsObject(Object object) {
    return _set.contains(object);
  }

  public NSArray allObjects() {
    return new NSArray(_set);
  }

  public String toString() {
    return allObjects().toString();
  }
}
