// Stand-in for the framework's EODialogs: error, confirm, choose and string input dialogs on JOptionPane.
//
// Test hook: when EODialogs.answerer is set, no dialog is shown; it is called with
// (kind, title, message, initial text of an input) where kind is "error", "confirm", "choose" or "input", and its answer is used:
// Boolean for confirm, Integer (0, 1, other) for choose, String (null = cancelled) for input; error
// ignores it.
package com.brimemex.eoapplication;

import java.util.function.Function;
import javax.swing.JOptionPane;

public class EODialogs {
  public static Function<String[], Object> answerer;

  private static Object _ask(String kind, String title, String message, String initialText) {
    return answerer.apply(new String[] { kind, title, message, initialText });
  }

  private static java.awt.Component _parent() {
    return EOWindowController._activeFrame();
  }

  public static void runErrorDialog(String title, String message) {
    if (answerer != null) {
      _ask("error", title, message, null);
      return;
    }
    JOptionPane.showMessageDialog(_parent(), message, title != null ? title : "Error", JOptionPane.ERROR_MESSAGE);
  }

  public static boolean runConfirmOperationDialog(String title, String message, String operationTitle) {
    return runConfirmOperationDialog(title, message, operationTitle, "Cancel");
  }

  public static boolean runConfirmOperationDialog(String title, String message, String operationTitle, String cancelTitle) {
    if (answerer != null) return Boolean.TRUE.equals(_ask("confirm", title, message, null));
    Object[] options = { operationTitle, cancelTitle };
    return JOptionPane.showOptionDialog(_parent(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]) == 0;
  }

  /** 0 for the first choice, 1 for the second, -1 for cancel. */
  public static int runChooseOperationDialog(String title, String message, String firstChoice, String secondChoice) {
    if (answerer != null) {
      Object answer = _ask("choose", title, message, null);
      return answer instanceof Integer ? (Integer) answer : -1;
    }
    Object[] options = { firstChoice, secondChoice, "Cancel" };
    int choice = JOptionPane.showOptionDialog(_parent(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    return choice == 0 || choice == 1 ? choice : -1;
  }

  /**
   * Asks for a string (at most maximumLength characters) with the given initial text; null when
   * cancelled. The identifier, flag and row count are accepted for the caller's sake.
   */
  public static String runStringInputDialog(String title, String message, String okTitle, String cancelTitle, int maximumLength, String initialText, String identifier, boolean flag, int rows) {
    if (answerer != null) return (String) _ask("input", title, message, initialText);
    Object answer = JOptionPane.showInputDialog(_parent(), message, title, JOptionPane.QUESTION_MESSAGE, null, null, initialText);
    if (answer == null) return null;
    String s = answer.toString();
    return s.length() > maximumLength ? s.substring(0, maximumLength) : s;
  }
}
