// Stand-in for the framework's _NSStringUtilities: small string helpers.
package com.brimemex.foundation;

public class _NSStringUtilities {
  private _NSStringUtilities() {}

  /** The string with its first letter upper case. */
  public static String capitalizedString(String s) {
    if (s == null || s.isEmpty()) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static String replaceAllInstancesOfString(String s, String target, String replacement) {
    if (s == null || target == null || target.isEmpty()) return s;
    return s.replace(target, replacement == null ? "" : replacement);
  }
}
