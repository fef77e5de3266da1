// Stand-in for the framework's NSKeyValueCoding: key-value access by name (methods key(), getKey(), isKey(),
// then a field; setters setKey(..)), key paths with dots, and the NullValue marker.
package com.brimemex.foundation;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public interface NSKeyValueCoding {

  Object valueForKey(String key);

  void takeValueForKey(Object value, String key);

  /** Marker for "no value" where null cannot be stored. */
  public static final class Null implements Serializable {
    private static final long serialVersionUID = 1L;
    Null() {}
    private Object readResolve() throws ObjectStreamException { return NullValue; }
    public String toString() { return "<null>"; }
  }

  public static final Null NullValue = new Null();

  /** Reflection based access used by objects without their own valueForKey. */
  public static final class DefaultImplementation {
    private DefaultImplementation() {}

    private static String cap(String key) {
      return key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    private static Method findMethod(Class<?> c, String name, int params) {
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
        for (Method m : k.getDeclaredMethods()) {
          if (m.getName().equals(name) && m.getParameterCount() == params && !Modifier.isStatic(m.getModifiers())
              && m.trySetAccessible()) {
            return m;
          }
        }
      }
      return null;
    }

    private static Field findField(Class<?> c, String key) {
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
        for (String n : new String[] {key, "_" + key}) {
          try {
            Field f = k.getDeclaredField(n);
            if (!Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) return f;
          } catch (NoSuchFieldException e) {
            // next
          }
        }
      }
      return null;
    }

    /** Calls the method, passing its exceptions on unchecked. */
    public static Object invokeMethod(Method m, Object target, Object... args) {
      try {
        return m.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
      } catch (IllegalAccessException e) {
        throw NSForwardException._runtimeExceptionForThrowable(e);
      }
    }

    private static final Map<String, Optional<Method>> _accessors = new ConcurrentHashMap<>();

    /** The object's method key(), getKey() or isKey() (own or inherited, any visibility), or null. */
    public static Method accessorMethod(Object object, String key) {
      Class<?> c = object.getClass();
      return _accessors.computeIfAbsent(c.getName() + "#" + key, k -> {
        Method m = findMethod(c, key, 0);
        if (m == null) m = findMethod(c, "get" + cap(key), 0);
        if (m == null) m = findMethod(c, "is" + cap(key), 0);
        if (m != null && m.getReturnType() == void.class) m = null;
        return Optional.ofNullable(m);
      }).orElse(null);
    }

    public static Method setterMethod(Object object, String key, Object value) {
      return methodForArgument(object.getClass(), "set" + cap(key), value);
    }

    private static Class<?> boxed(Class<?> c) {
      if (!c.isPrimitive()) return c;
      if (c == boolean.class) return Boolean.class;
      if (c == int.class) return Integer.class;
      if (c == long.class) return Long.class;
      if (c == double.class) return Double.class;
      if (c == float.class) return Float.class;
      if (c == short.class) return Short.class;
      if (c == byte.class) return Byte.class;
      return Character.class;
    }

    private static boolean accepts(Class<?> p, Object argument) {
      if (argument == null) return !p.isPrimitive();
      if (boxed(p).isInstance(argument)) return true;
      return p == NSMutableArray.class && argument instanceof NSArray;
    }

    /**
     * The one-argument instance method of that name (own or inherited, any visibility) whose parameter
     * takes the argument, the most specific one when overloads exist; null if none.
     */
    public static Method methodForArgument(Class<?> c, String name, Object argument) {
      String cacheKey = c.getName() + "#" + name + "#" + (argument == null ? "null" : argument.getClass().getName());
      return _methods.computeIfAbsent(cacheKey, k -> Optional.ofNullable(_methodForArgument(c, name, argument))).orElse(null);
    }

    private static final Map<String, Optional<Method>> _methods = new ConcurrentHashMap<>();

    private static Method _methodForArgument(Class<?> c, String name, Object argument) {
      Method best = null;
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
        for (Method m : k.getDeclaredMethods()) {
          if (!m.getName().equals(name) || m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers())) continue;
          Class<?> p = m.getParameterTypes()[0];
          if (!accepts(p, argument) || !m.trySetAccessible()) continue;
          if (best == null || (best.getParameterTypes()[0] != p && best.getParameterTypes()[0].isAssignableFrom(p))) {
            best = m;
          }
        }
      }
      return best;
    }

    /** Calls a one-argument method, turning an NSArray into the NSMutableArray the method may want. */
    public static Object invokeWithArgument(Method m, Object target, Object argument) {
      if (m.getParameterTypes()[0] == NSMutableArray.class && argument instanceof NSArray && !(argument instanceof NSMutableArray)) {
        argument = new NSMutableArray((NSArray) argument);
      }
      return invokeMethod(m, target, argument);
    }

    public static Object valueForKey(Object object, String key) {
      if (object == null) return null;
      Method m = accessorMethod(object, key);
      if (m != null) return invokeMethod(m, object);
      Field f = findField(object.getClass(), key);
      if (f != null) {
        try {
          return f.get(object);
        } catch (IllegalAccessException e) {
          throw NSForwardException._runtimeExceptionForThrowable(e);
        }
      }
      // An unknown key always throws here; the framework first offers the object's
      // handleQueryWithUnboundKey, when the object implements the error-handling interface, before
      // raising UnknownKeyException.
      throw new UnknownKeyException("valueForKey: no key '" + key + "' on " + object.getClass().getName());
    }

    public static void takeValueForKey(Object object, Object value, String key) {
      if (object == null) return;
      Method m = setterMethod(object, key, value);
      if (m != null) {
        invokeWithArgument(m, object, value);
        return;
      }
      Field f = findField(object.getClass(), key);
      if (f != null) {
        try {
          // A null for a primitive field is dropped here and the field is left unchanged; the
          // framework passes it to unableToSetNullForKey, which by default throws.
          if (value == null && f.getType().isPrimitive()) return;
          f.set(object, value);
          return;
        } catch (IllegalAccessException e) {
          throw NSForwardException._runtimeExceptionForThrowable(e);
        }
      }
      throw new UnknownKeyException("takeValueForKey: no key '" + key + "' on " + object.getClass().getName());
    }
  }

  /** Access to any object: NSKeyValueCoding objects, maps, or plain objects through DefaultImplementation. */
  public static final class Utility {
    private Utility() {}

    public static Object valueForKey(Object object, String key) {
      if (object == null) return null;
      if (object instanceof NSKeyValueCoding) return ((NSKeyValueCoding) object).valueForKey(key);
      if (object instanceof Map) return ((Map<?, ?>) object).get(key);
      return DefaultImplementation.valueForKey(object, key);
    }

    @SuppressWarnings("unchecked")
    public static void takeValueForKey(Object object, Object value, String key) {
      if (object == null) return;
      if (object instanceof NSKeyValueCoding) ((NSKeyValueCoding) object).takeValueForKey(value, key);
      else if (object instanceof Map) ((Map<Object, Object>) object).put(key, value);
      else DefaultImplementation.takeValueForKey(object, value, key);
    }

    /** Follows a dotted key path; a null on the way gives null. */
    public static Object valueForKeyPath(Object object, String keyPath) {
      if (keyPath == null) return null;
      int dot = keyPath.indexOf('.');
      if (dot < 0) return valueForKey(object, keyPath);
      Object first = valueForKey(object, keyPath.substring(0, dot));
      return first == null ? null : valueForKeyPath(first, keyPath.substring(dot + 1));
    }

    /** Sets the last key of a dotted key path on the object reached by the keys before it. */
    public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
      int dot = keyPath.lastIndexOf('.');
      if (dot < 0) {
        takeValueForKey(object, value, keyPath);
      } else {
        Object target = valueForKeyPath(object, keyPath.substring(0, dot));
        if (target != null) takeValueForKey(target, value, keyPath.substring(dot + 1));
      }
    }
  }

  /** Thrown when an object has no accessor, setter or field for a key. */
  public static class UnknownKeyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnknownKeyException(String message) {
      super(message);
    }
  }
}
