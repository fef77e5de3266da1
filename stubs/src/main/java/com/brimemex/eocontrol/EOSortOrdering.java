// Stand-in for the framework's EOSortOrdering: sorts objects by a key (or key path) read through key-value
// coding; ascending, optionally case-insensitive; nulls first. Stable.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSSelector;
import java.io.Serializable;
import java.util.Comparator;

public class EOSortOrdering implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final Class<?>[] _ObjectParameter = new Class<?>[] {Object.class};

  public static final NSSelector CompareAscending = new NSSelector("compareAscending", _ObjectParameter);
  public static final NSSelector CompareCaseInsensitiveAscending = new NSSelector("compareCaseInsensitiveAscending", _ObjectParameter);

  private final String _key;
  private final NSSelector _selector;

  public EOSortOrdering(String key, NSSelector selector) {
    _key = key;
    _selector = selector;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private int compare(Object a, Object b) {
    Object v = NSKeyValueCoding.Utility.valueForKeyPath(a, _key);
    Object w = NSKeyValueCoding.Utility.valueForKeyPath(b, _key);
    if (v == NSKeyValueCoding.NullValue) v = null;
    if (w == NSKeyValueCoding.NullValue) w = null;
    // Only the selector's name is read, and any name without "CaseInsensitive" sorts ascending, so
    // a descending selector still sorts ascending in this stub, unlike the framework's class,
    // which sorts descending for it.
    String name = _selector.name();
    int c;
    if (v == null || w == null) {
      c = (v == null ? 0 : 1) - (w == null ? 0 : 1);
    } else if (name.contains("CaseInsensitive")) {
      c = v.toString().compareToIgnoreCase(w.toString());
    } else if (v instanceof Comparable && v.getClass().isInstance(w)) {
      c = ((Comparable) v).compareTo(w);
    } else if (v instanceof Number && w instanceof Number) {
      c = Double.compare(((Number) v).doubleValue(), ((Number) w).doubleValue());
    } else {
      c = v.toString().compareTo(w.toString());
    }
    return c;
  }

  private static Comparator<Object> comparator(NSArray sortOrderings) {
    return (a, b) -> {
      for (Object o : sortOrderings) {
        int c = ((EOSortOrdering) o).compare(a, b);
        if (c != 0) return c;
      }
      return 0;
    };
  }

  /** A sorted copy; null for a null array. */
  public static NSArray sortedArrayUsingKeyOrderArray(NSArray objects, NSArray sortOrderings) {
    if (objects == null) return null;
    if (sortOrderings == null || sortOrderings.count() == 0) return objects.immutableClone();
    return objects.sortedArrayUsingComparator(comparator(sortOrderings));
  }

  public String toString() {
    return "(" + _key + ", " + _selector.name() + ")";
  }
}
