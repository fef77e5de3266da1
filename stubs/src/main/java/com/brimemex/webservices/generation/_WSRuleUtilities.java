// Stand-in for the framework's rule helpers: reading a rule value as a boolean.
package com.brimemex.webservices.generation;

public class _WSRuleUtilities {
  private _WSRuleUtilities() {
  }

  /** Boolean as is, a number is true when not 0, a string when "true"/"yes"/"y" or a non-zero number. */
  public static boolean booleanValueForObject(Object o) {
    if (o instanceof Boolean) return ((Boolean) o).booleanValue();
    if (o instanceof Number) return ((Number) o).intValue() != 0;
    if (o instanceof String) {
      String s = ((String) o).trim().toLowerCase();
      if (s.equals("true") || s.equals("yes") || s.equals("y")) return true;
      try {
        return Integer.parseInt(s) != 0;
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return false;
  }
}
