// Stand-in for the framework's NSSelector: a serializable method name with parameter types, invoked by name.
package com.brimemex.foundation;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

public class NSSelector implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String _name;
  private final Class<?>[] _parameterTypes;

  public NSSelector(String name) {
    this(name, null);
  }

  public NSSelector(String name, Class<?>[] parameterTypes) {
    _name = name;
    _parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes.clone();
  }

  public String name() {
    return _name;
  }

  /** The target's method of this name and parameter types (public or not, own or inherited), or null. */
  private Method methodOnObject(Object target) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(_name, _parameterTypes);
        if (m.trySetAccessible()) return m;
      } catch (NoSuchMethodException e) {
        // look further up
      }
    }
    try {
      return target.getClass().getMethod(_name, _parameterTypes);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /** Calls the method on target; exceptions come back unchecked (NSForwardException). */
  public Object invoke(Object target, Object... arguments) {
    Method m = target == null ? null : methodOnObject(target);
    if (m == null) {
      throw new IllegalArgumentException("No method " + this + " on " + (target == null ? "null" : target.getClass().getName()));
    }
    return NSKeyValueCoding.DefaultImplementation.invokeMethod(m, target, arguments == null || _parameterTypes.length == 0 ? new Object[0] : arguments);
  }

  public boolean equals(Object other) {
    return other instanceof NSSelector && ((NSSelector) other)._name.equals(_name)
        && Arrays.equals(((NSSelector) other)._parameterTypes, _parameterTypes);
  }

  public int hashCode() {
    return _name.hashCode();
  }

  public String toString() {
    return "NSSelector " + _name + Arrays.toString(_parameterTypes);
  }
}
