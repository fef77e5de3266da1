// Stand-in for the framework's EOAction: an action name with the title of its button.
package com.brimemex.eoapplication;

public class EOAction {
  private final String _actionName;
  private final String _title;

  public EOAction(String actionName, String title) {
    _actionName = actionName;
    _title = title;
  }

  public String actionName() {
    return _actionName;
  }

  public String title() {
    return _title;
  }

  public static EOAction standardOkActionForControllerHierarchy() {
    return new EOAction("ok", "OK");
  }

  public static EOAction standardCancelActionForControllerHierarchy() {
    return new EOAction("cancel", "Cancel");
  }
}
