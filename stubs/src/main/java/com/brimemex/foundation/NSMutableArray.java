// Stand-in for the framework's NSMutableArray: the changeable NSArray.
package com.brimemex.foundation;

public class NSMutableArray extends NSArray {
  private static final long serialVersionUID = 1L;

  public NSMutableArray() {
    super();
  }

  public NSMutableArray(int capacity) {
    super(capacity, true);
  }

  public NSMutableArray(NSArray array) {
    super(array);
  }

  /**
   * A null object is added to the list here, while the framework's NSMutableArray rejects null
   * with an IllegalArgumentException.
   */
  public void addObject(Object object) {
    _objects.add(object);
  }

  public void addObjectsFromArray(NSArray array) {
    if (array != null) _objects.addAll(array._objects);
  }

  public Object replaceObjectAtIndex(Object object, int index) {
    return _objects.set(index, object);
  }

  /** Removes every element equal to the object; answers whether one was there. */
  public boolean removeObject(Object object) {
    boolean found = false;
    while (_objects.remove(object)) found = true;
    return found;
  }

  public boolean removeIdenticalObject(Object object) {
    int i = indexOfIdenticalObject(object);
    if (i == NotFound) return false;
    _objects.remove(i);
    return true;
  }

  public void removeObjectsInArray(NSArray array) {
    if (array != null) for (Object o : array._objects) removeObject(o);
  }

  public void removeAllObjects() {
    _objects.clear();
  }
}
