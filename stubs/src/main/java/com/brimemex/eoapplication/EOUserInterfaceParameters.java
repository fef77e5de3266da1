// Stand-in for the framework's EOUserInterfaceParameters: English strings, punctuation, the widget font,
// sizes, format patterns and icons loaded from the project's resources ("<name>.png" on the class path).
package com.brimemex.eoapplication;

import java.awt.Font;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class EOUserInterfaceParameters {
  public static int _smallBorder = 4;
  public static Font _widgetFont = new Font(Font.DIALOG, Font.PLAIN, 12);

  /** The strings are English already. */
  public static String localizedString(String string) {
    return string;
  }

  public static String _localizedBang() {
    return "!";
  }

  public static String _localizedColon() {
    return ":";
  }

  public static String _localizedDot() {
    return ".";
  }

  public static String _localizedQuestionMark() {
    return "?";
  }

  public static String _localizedOpenBracket() {
    return "(";
  }

  public static String _localizedCloseBracket() {
    return ")";
  }

  /** The icon in resource "/name.png", or null when there is none. */
  public static Object localizedIcon(String name) {
    URL url = EOUserInterfaceParameters.class.getResource("/" + name + ".png");
    return url != null ? new ImageIcon(url) : null;
  }

  /** Format pattern used to edit values of the class; null for text. */
  public static String _localizedPatternForClass(Class c) {
    if (c == null) return null;
    if (Integer.class.isAssignableFrom(c) || Long.class.isAssignableFrom(c)) return "0";
    if (java.math.BigDecimal.class.isAssignableFrom(c) || Double.class.isAssignableFrom(c)) return "0.00";
    if (com.brimemex.foundation.NSTimestamp.class.isAssignableFrom(c)) return "yyyy-MM-dd HH:mm:ss";
    return null;
  }

  /** Uses the desktop's look where there is one. */
  public static void optimizeForMac() {
    try {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    } catch (Exception e) {
      // keep the default
    }
  }
}
