// Stand-in for the framework's NSUndoManager: the assistant registers no undo actions and only clears it.
package com.brimemex.foundation;

public class NSUndoManager {
  public void removeAllActions() {
  }
}
