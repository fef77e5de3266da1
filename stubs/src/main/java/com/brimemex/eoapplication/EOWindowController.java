// Stand-in for the framework's window controllers: shows its component in a frame with a row of
// buttons for the default actions of the controllers in it, and a menu with Close and Quit.
// Open windows are counted; when the last one closes, the last-window handler runs (the application
// sets it, see EODynamicApplication). Every window refreshes its controllers when an event ended.
package com.brimemex.eoapplication;

import com.apple.eawt.Application;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class EOWindowController extends EOComponentController {
  private static final List<EOWindowController> _openWindows = new ArrayList<>();
  private static Runnable _lastWindowClosedHandler;

  Window _window;
  private final List<JButton> _actionButtons = new ArrayList<>();

  public EOWindowController() {
    super();
  }

  public EOWindowController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  public static void _setLastWindowClosedHandler(Runnable handler) {
    _lastWindowClosedHandler = handler;
  }

  /** The open windows, most recently opened last. */
  public static List<EOWindowController> _openWindows() {
    return new ArrayList<>(_openWindows);
  }

  static Frame _activeFrame() {
    for (int i = _openWindows.size() - 1; i >= 0; i--)
      if (_openWindows.get(i)._window instanceof Frame) return (Frame) _openWindows.get(i)._window;
    return null;
  }

  public Window window() {
    return _window;
  }

  /** The action buttons of the window's default actions (and of dialogs). */
  JPanel _windowContent() {
    JPanel content = new JPanel(new BorderLayout());
    content.add(component(), BorderLayout.CENTER);
    NSMutableArray actions = new NSMutableArray();
    _addActions(this, actions);
    _actionButtons.clear();
    if (actions.count() > 0) {
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      for (int i = 0; i < actions.count(); i++) {
        final EOAction action = (EOAction) actions.objectAtIndex(i);
        JButton button = new JButton(action.title());
        button.setName(action.actionName());
        button.addActionListener(ev -> {
          endEditing();
          performActionNamed(action.actionName());
        });
        buttons.add(button);
        _actionButtons.add(button);
      }
      content.add(buttons, this instanceof EOModalDialogController ? BorderLayout.SOUTH : BorderLayout.NORTH);
    }
    return content;
  }

  /** The default actions of the controllers in this window (not in windows below it). */
  private static void _addActions(EOController controller, NSMutableArray actions) {
    actions.addObjectsFromArray(controller.defaultActions());
    NSArray subcontrollers = controller.subcontrollers();
    for (int i = 0; i < subcontrollers.count(); i++)
      if (!(subcontrollers.objectAtIndex(i) instanceof EOWindowController)) _addActions((EOController) subcontrollers.objectAtIndex(i), actions);
  }

  protected void _updateUserInterface() {
    if (_window == null) return;
    for (JButton button : _actionButtons) button.setEnabled(controllerForActionNamed(button.getName()) != null);
    if (_window instanceof JFrame && label() != null) ((JFrame) _window).setTitle(label());
  }

  /** Opens the window (once) and brings it to the front. */
  public void makeVisible() {
    if (_window == null) {
      JFrame frame = new JFrame(label() != null ? label() : "");
      frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new java.awt.event.WindowAdapter() {
        public void windowClosing(java.awt.event.WindowEvent e) {
          closeWindow();
        }
      });
      frame.setContentPane(_windowContent());
      JMenuBar menuBar = new JMenuBar();
      JMenu menu = new JMenu("File");
      JMenuItem close = new JMenuItem("Close");
      close.addActionListener(ev -> closeWindow());
      menu.add(close);
      JMenuItem quit = new JMenuItem("Quit");
      quit.addActionListener(ev -> Application.getApplication()._quit());
      menu.add(quit);
      menuBar.add(menu);
      frame.setJMenuBar(menuBar);
      frame.pack();
      frame.setSize(Math.max(frame.getWidth(), 1000), Math.max(frame.getHeight(), 720));
      frame.setLocationByPlatform(true);
      _window = frame;
      _openWindows.add(this);
      if (!isConnected()) establishConnection();
      _updateUserInterfaceInSubtree();
      frame.setVisible(true);
    }
    _window.toFront();
  }

  public boolean isVisible() {
    return _window != null && hasComponent();
  }

  /** Closes the window; when it was the last one, the last-window handler runs. */
  public void closeWindow() {
    if (_window == null) return;
    endEditing();
    _window.dispose();
    _window = null;
    breakConnection();
    _openWindows.remove(this);
    if (supercontroller() != null) supercontroller().removeSubcontroller(this);
    if (_openWindows.isEmpty() && _lastWindowClosedHandler != null) _lastWindowClosedHandler.run();
  }

  /** Refreshes every open window after an event. */
  public static void _updateOpenWindows() {
    for (EOWindowController w : _openWindows()) w._updateUserInterfaceInSubtree();
  }
}
