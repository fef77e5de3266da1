// Stand-in for the framework's EOModalDialogController: a dialog window whose activate() blocks until
// a controller inside calls _finishModalAction(). Its buttons are the default actions of its subtree.
//
// Test hook: when EOModalDialogController.activationHook is set, activate() shows no dialog and calls
// the hook with the dialog instead (the hook may fill in values and perform "ok" or "cancel").
package com.brimemex.eoapplication;

import java.util.function.Consumer;
import javax.swing.JDialog;

public class EOModalDialogController extends EOWindowController {
  public static Consumer<EOModalDialogController> activationHook;

  private JDialog _dialog;

  public EOModalDialogController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  /** Shows the dialog and returns when it was finished. */
  public void activate() {
    if (!isConnected()) establishConnection();
    _updateUserInterfaceInSubtree();
    if (activationHook != null) {
      activationHook.accept(this);
      return;
    }
    _dialog = new JDialog(EOWindowController._activeFrame(), label(), true);
    _dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    _dialog.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        performActionNamed("cancel");
      }
    });
    _dialog.setContentPane(_windowContent());
    _dialog.pack();
    _dialog.setLocationRelativeTo(_dialog.getOwner());
    _window = _dialog;
    _dialog.setVisible(true);
    _window = null;
    _dialog = null;
  }

  void _endModal() {
    if (_dialog != null) _dialog.setVisible(false);
  }

  public void makeVisible() {
  }

  public boolean isVisible() {
    return _dialog != null || activationHook != null;
  }
}
