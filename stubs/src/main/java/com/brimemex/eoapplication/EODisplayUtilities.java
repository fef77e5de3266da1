// Stand-in for the framework's EODisplayUtilities: labels made from key names.
package com.brimemex.eoapplication;

public class EODisplayUtilities {
  /** "unitPrice" or "unit_price" -> "Unit Price". */
  public static String displayLabelForString(String string) {
    if (string == null) return null;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c == '_') c = ' ';
      if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(string.charAt(i - 1))) b.append(' ');
      b.append(b.length() == 0 || b.charAt(b.length() - 1) == ' ' ? Character.toUpperCase(c) : c);
    }
    return b.toString();
  }
}
