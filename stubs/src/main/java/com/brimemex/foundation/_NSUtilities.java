// Stand-in for the framework's _NSUtilities: class lookup by fully qualified name.
package com.brimemex.foundation;

public class _NSUtilities {
  private _NSUtilities() {}

  /** The class of that name, or null when there is none. */
  public static Class<?> _classWithFullySpecifiedName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }
}
