// Stand-in for the framework's EOApplicationSupport: the program's start. It reads the options
// (-name value pairs; later ones win, so user arguments override the defaults), creates the
// application (-applicationClassName) and the controller factory (-controllerFactoryClassName),
// calls finishInitialization(), and, when the application's delegate method
// controllerFactoryShouldActivateDefaultControllers(factory) answers true (or is missing), activates
// the factory's default controllers. Everything after that happens on the Swing event thread.
package com.brimemex.eoapplication;

import com.brimemex.eogeneration.EOControllerFactory;
import com.brimemex.eogeneration.EODynamicApplication;
import com.brimemex.foundation.NSMutableDictionary;

import java.lang.reflect.Method;
import javax.swing.SwingUtilities;

public class EOApplicationSupport {
  private static NSMutableDictionary _options = new NSMutableDictionary();

  public static void main(String[] arguments) {
    _options = new NSMutableDictionary();
    for (int i = 0; i + 1 < arguments.length; i++) {
      if (arguments[i].startsWith("-")) {
        _options.setObjectForKey(arguments[i + 1], arguments[i].substring(1));
        i++;
      }
    }
    try {
      SwingUtilities.invokeAndWait(EOApplicationSupport::_start);
    } catch (Exception e) {
      throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
    }
  }

  /** The value of a launch option ("-name value"), or null. */
  public static String option(String name) {
    return (String) _options.objectForKey(name);
  }

  private static Object _newInstance(String className) {
    try {
      return Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Can't create " + className + ": " + e, e);
    }
  }

  static void _start() {
    String applicationClassName = option("applicationClassName");
    String factoryClassName = option("controllerFactoryClassName");
    EOControllerFactory factory = (EOControllerFactory) _newInstance(factoryClassName != null ? factoryClassName : EOControllerFactory.class.getName());
    EOControllerFactory._setSharedControllerFactory(factory);
    EODynamicApplication application = (EODynamicApplication) _newInstance(applicationClassName != null ? applicationClassName : EODynamicApplication.class.getName());
    application.finishInitialization();
    boolean activate = true;
    Object delegate = factory.delegate();
    if (delegate != null) {
      try {
        Method m = delegate.getClass().getMethod("controllerFactoryShouldActivateDefaultControllers", EOControllerFactory.class);
        activate = Boolean.TRUE.equals(m.invoke(delegate, factory));
      } catch (NoSuchMethodException e) {
        activate = true;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    if (activate) factory.activateDefaultControllers();
    com.brimemex.eointerface.swing.EOSwingUtilities.eventEnded();
  }
}
