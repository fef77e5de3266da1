// Stand-in for the framework's EOController: a node in a tree of controllers with additional
// key-value pairs, enumerations over the tree, actions invoked by name, connections and endEditing.
//
// Rules other stand-ins build on:
// - View attributes reach a controller through takeValueForKey(String value, key) after it is built:
//   a public setter set<Key>(String|boolean|int) takes it, otherwise it becomes an additional pair.
// - valueForKey answers an additional pair first, then key-value coding, and null for unknown keys.
// - Enumeration directions: 0 = this controller and its subtree, 1 = the subtree below it,
//   2 = its supercontrollers (nearest first).
// - An action "name" is performed by calling the public no-argument method of that name on the first
//   controller (this one, then its subtree, then its supercontrollers) that canPerformActionNamed it;
//   then EOSwingUtilities.eventEnded() runs (delayed callbacks, then the windows refresh).
// - establishConnection() connects the controller and its subcontrollers, except component controllers
//   hidden in a switch area: those connect when shown (showInSupercontroller, makeVisible).
// - willChange() asks the windows to refresh their user interface at the end of the event.
package com.brimemex.eoapplication;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class EOController implements NSKeyValueCoding {
  public static final int ControllerAndSubcontrollersEnumeration = 0;
  public static final int SubcontrollersEnumeration = 1;
  public static final int SupercontrollersEnumeration = 2;

  private EOController _supercontroller;
  private final NSMutableArray _subcontrollers = new NSMutableArray();
  private final NSMutableDictionary _additionalKeyValuePairs = new NSMutableDictionary();
  private boolean _connected;

  public EOController() {
  }

  public EOController(EOXMLUnarchiver unarchiver) {
    this();
  }

  // ---- tree

  public EOController supercontroller() {
    return _supercontroller;
  }

  public EOController supercontroller(Class c) {
    for (EOController s = _supercontroller; s != null; s = s._supercontroller)
      if (c == null || c.isInstance(s)) return s;
    return null;
  }

  public NSArray subcontrollers() {
    return _subcontrollers;
  }

  public void addSubcontroller(EOController controller) {
    if (controller._supercontroller != null) controller._supercontroller.removeSubcontroller(controller);
    _subcontrollers.addObject(controller);
    controller._supercontroller = this;
    if (_connected && !controller._connected) controller.establishConnection();
  }

  public void removeSubcontroller(EOController controller) {
    if (controller._connected) controller.breakConnection();
    _subcontrollers.removeIdenticalObject(controller);
    controller._supercontroller = null;
  }

  // ---- key-value pairs

  public void setAdditionalKeyValuePair(Object value, String key) {
    if (value == null) _additionalKeyValuePairs.removeObjectForKey(key);
    else _additionalKeyValuePairs.setObjectForKey(value, key);
  }

  public Object valueForKey(String key) {
    Object value = _additionalKeyValuePairs.objectForKey(key);
    if (value != null) return value;
    try {
      return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    } catch (NSKeyValueCoding.UnknownKeyException e) {
      return null;
    }
  }

  public void takeValueForKey(Object value, String key) {
    String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
    for (Method m : getClass().getMethods()) {
      if (!m.getName().equals(setter) || m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers())) continue;
      Class<?> p = m.getParameterTypes()[0];
      Object argument = value;
      if (value instanceof String && p == boolean.class) argument = Boolean.valueOf((String) value);
      else if (value instanceof String && p == int.class) argument = Integer.valueOf((String) value);
      else if (value == null ? p.isPrimitive() : !(p.isPrimitive() || p.isInstance(value))) continue;
      _invoke(m, this, new Object[] { argument });
      return;
    }
    setAdditionalKeyValuePair(value, key);
  }

  // ---- enumerations

  /** Enumerates controllers of a class (null: any) in one of the three directions. */
  public static class Enumeration implements java.util.Enumeration {
    private final NSMutableArray _controllers = new NSMutableArray();
    private int _index;

    public Enumeration(EOController start, int direction, Class c) {
      if (direction == SupercontrollersEnumeration) {
        for (EOController s = start._supercontroller; s != null; s = s._supercontroller) _add(s, c);
      } else {
        _addTree(start, direction == ControllerAndSubcontrollersEnumeration, c);
      }
    }

    private void _add(EOController controller, Class c) {
      if (c == null || c.isInstance(controller)) _controllers.addObject(controller);
    }

    private void _addTree(EOController controller, boolean includeSelf, Class c) {
      if (includeSelf) _add(controller, c);
      NSArray subcontrollers = new NSArray(controller._subcontrollers);
      for (int i = 0; i < subcontrollers.count(); i++) _addTree((EOController) subcontrollers.objectAtIndex(i), true, c);
    }

    public boolean hasMoreElements() {
      return _index < _controllers.count();
    }

    public Object nextElement() {
      return nextController();
    }

    public EOController nextController() {
      return (EOController) _controllers.objectAtIndex(_index++);
    }
  }

  public Enumeration controllerEnumeration(int direction, Class c) {
    return new Enumeration(this, direction, c);
  }

  private static boolean _matches(EOController controller, String key, Object value) {
    if (key == null) return true;
    Object v = controller.valueForKey(key);
    return v == null ? value == null : v.equals(value);
  }

  public NSArray controllersWithKeyValuePair(int direction, Class c, String key, Object value) {
    NSMutableArray result = new NSMutableArray();
    Enumeration e = controllerEnumeration(direction, c);
    while (e.hasMoreElements()) {
      EOController controller = e.nextController();
      if (_matches(controller, key, value)) result.addObject(controller);
    }
    return result;
  }

  public EOController controllerWithKeyValuePair(int direction, Class c, String key, Object value) {
    NSArray controllers = controllersWithKeyValuePair(direction, c, key, value);
    return controllers.count() > 0 ? (EOController) controllers.objectAtIndex(0) : null;
  }

  /** Calls the public method on every controller of the class in that direction that has it. */
  public void invokeMethod(int direction, Class c, String methodName, Class[] types, Object[] arguments) {
    Enumeration e = controllerEnumeration(direction, c);
    while (e.hasMoreElements()) {
      EOController controller = e.nextController();
      try {
        Method m = controller.getClass().getMethod(methodName, types != null ? types : new Class[0]);
        _invoke(m, controller, arguments != null ? arguments : new Object[0]);
      } catch (NoSuchMethodException ex) {
        // not this one
      }
    }
  }

  static Object _invoke(Method m, Object target, Object[] arguments) {
    try {
      m.setAccessible(true);
      return m.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      if (t instanceof Error) throw (Error) t;
      throw new RuntimeException(t);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  // ---- actions

  /** Every action is enabled in the stand-in; canPerformActionNamed narrows it down. */
  public boolean isActionNamedEnabled(String actionName) {
    return true;
  }

  Method _actionMethod(String actionName) {
    try {
      Method m = getClass().getMethod(actionName);
      return Modifier.isStatic(m.getModifiers()) ? null : m;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /** True when the action is enabled and this controller has a public method of that name. */
  public boolean canPerformActionNamed(String actionName) {
    return isActionNamedEnabled(actionName) && _actionMethod(actionName) != null;
  }

  /** The actions this controller offers (EOAction objects); windows and dialogs show them as buttons. */
  protected NSArray defaultActions() {
    return NSArray.EmptyArray;
  }

  /** The controller that performs the action for this one: itself, its subtree, then its supercontrollers. */
  public EOController controllerForActionNamed(String actionName) {
    for (int direction : new int[] { ControllerAndSubcontrollersEnumeration, SupercontrollersEnumeration }) {
      Enumeration e = controllerEnumeration(direction, null);
      while (e.hasMoreElements()) {
        EOController controller = e.nextController();
        if (controller._actionMethod(actionName) != null) return controller.canPerformActionNamed(actionName) ? controller : null;
      }
    }
    return null;
  }

  /** Performs the action by name (see the top of this file); false when nobody can perform it. */
  public boolean performActionNamed(String actionName) {
    EOController target = controllerForActionNamed(actionName);
    if (target == null) return false;
    try {
      _invoke(target._actionMethod(actionName), target, new Object[0]);
    } finally {
      EOSwingUtilities.eventEnded();
    }
    return true;
  }

  // ---- connections

  public boolean isConnected() {
    return _connected;
  }

  public void establishConnection() {
    if (!_connected) {
      _connected = true;
      connectionWasEstablished();
    }
    NSArray subcontrollers = new NSArray(_subcontrollers);
    for (int i = 0; i < subcontrollers.count(); i++) {
      EOController controller = (EOController) subcontrollers.objectAtIndex(i);
      if (controller._connectsWithSupercontroller()) controller.establishConnection();
    }
  }

  /** Whether establishConnection of the supercontroller reaches it (hidden switch areas wait until shown). */
  protected boolean _connectsWithSupercontroller() {
    return true;
  }

  public void breakConnection() {
    breakConnectionToSubcontrollers();
    if (_connected) {
      _connected = false;
      connectionWasBroken();
    }
  }

  public void breakConnectionToSubcontrollers() {
    NSArray subcontrollers = new NSArray(_subcontrollers);
    for (int i = 0; i < subcontrollers.count(); i++) ((EOController) subcontrollers.objectAtIndex(i)).breakConnection();
  }

  protected void connectionWasEstablished() {
  }

  protected void connectionWasBroken() {
  }

  // ---- editing

  /** Ends editing in this controller and its subtree; false when one of them refuses. */
  public boolean endEditing() {
    NSArray subcontrollers = new NSArray(_subcontrollers);
    for (int i = 0; i < subcontrollers.count(); i++)
      if (!((EOController) subcontrollers.objectAtIndex(i)).endEditing()) return false;
    return true;
  }

  /** The editing context of the nearest controller (this one or above) that has one. */
  public EOEditingContext editingContext() {
    return _supercontroller != null ? _supercontroller.editingContext() : null;
  }

  /** Ends the modal dialog this controller is in. */
  public void _finishModalAction() {
    EOModalDialogController dialog = this instanceof EOModalDialogController ? (EOModalDialogController) this : (EOModalDialogController) supercontroller(EOModalDialogController.class);
    if (dialog != null) dialog._endModal();
  }

  /** Marks this controller's values as changed: the windows refresh at the end of the event. */
  public void willChange() {
    EOSwingUtilities._setNeedsUpdate();
  }

  public String toString() {
    return getClass().getSimpleName() + _additionalKeyValuePairs;
  }
}
