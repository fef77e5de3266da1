// Stand-in for the framework's EOControllerFactory: builds controllers from the project's views and
// runs tasks with them. A specification is a dictionary (type, entityName, name); controllerWithSpecification
// builds the view with that name, in a window (EOWindowController) when the type is "window" and the
// view's root is not one already.
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.eoapplication.EOController;
import com.brimemex.eoapplication.EOWindowController;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

public class EOControllerFactory {
  private static EOControllerFactory _sharedControllerFactory;
  private Object _delegate;

  /** A task run with a controller; true means the controller's window should be shown. */
  public static class ControllerTaskAdaptor {
    public boolean performTask(EOController controller, Object[] parameters) {
      return true;
    }
  }

  public EOControllerFactory() {
  }

  public static EOControllerFactory sharedControllerFactory() {
    if (_sharedControllerFactory == null) _sharedControllerFactory = new EOControllerFactory();
    return _sharedControllerFactory;
  }

  public static void _setSharedControllerFactory(EOControllerFactory factory) {
    _sharedControllerFactory = factory;
  }

  public void setDelegate(Object delegate) {
    _delegate = delegate;
  }

  public Object delegate() {
    return _delegate;
  }

  public void activateDefaultControllers() {
  }

  public NSDictionary _specificationWithParameters(String type, String entityName, String name) {
    NSMutableDictionary specification = new NSMutableDictionary();
    if (type != null) specification.setObjectForKey(type, "type");
    if (entityName != null) specification.setObjectForKey(entityName, "entityName");
    if (name != null) specification.setObjectForKey(name, "name");
    return specification;
  }

  /** The controller tree of the specification's view (see the top of this file); null when there is none. */
  public EOController controllerWithSpecification(NSDictionary specification, boolean allowsNew) {
    EOController controller = EOXMLUnarchiver.controllerForViewNamed((String) specification.objectForKey("name"));
    if (controller != null && "window".equals(specification.objectForKey("type")) && !(controller instanceof EOWindowController)) {
      EOWindowController window = new EOWindowController();
      window.addSubcontroller(controller);
      controller = window;
    }
    return controller;
  }

  /** Runs the task with the controller and shows the controller's window when the task answers true. */
  public void performTaskWithController(EOController controller, ControllerTaskAdaptor task, Object[] parameters) {
    if (task.performTask(controller, parameters) && controller instanceof EOComponentController)
      ((EOComponentController) controller).makeVisible();
  }
}
