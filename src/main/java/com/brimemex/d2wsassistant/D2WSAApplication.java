/*
 * Starts the desktop application by putting default launch options ahead of the command-line
 * arguments and handing them to EOApplicationSupport. During initialization the application makes
 * itself the controller factory's delegate and installs the enabled and disabled icons for
 * services and operations. When the factory asks about default controllers, URLs queued in
 * D2WSAOpenFileHandler are opened as "assistant" documents, and the connect panel is shown only if
 * none were queued.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.ui.D2WSAOperation;
import com.brimemex.d2wsassistant.ui.D2WSAService;
import com.brimemex.eoapplication.EOApplicationSupport;
import com.brimemex.eoapplication.EOUserInterfaceParameters;
import com.brimemex.eogeneration.EOControllerFactory;
import com.brimemex.eogeneration.EODynamicApplication;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.eotool.EOToolFactory;
import com.brimemex.eotool.EOURLGlobalID;
import com.brimemex.foundation.NSArray;

public class D2WSAApplication extends EODynamicApplication {
  
  public static void main(String[] argv) {
    // Trigger initialization of the singleton as early as possible.
    D2WSAOpenFileHandler.sharedInstance();
    
    // insert additional default options.
    String[] defaultArguments = new String[] {
      "-applicationClassName", "com.brimemex.d2wsassistant.D2WSAApplication",
      "-controllerFactoryClassName", "com.brimemex.eotool.EOToolFactory",
      "-splashIconName", "PoweredByWebObjects",
      "-language", "English",
      "-WOAllowRapidTurnaround", "false"
    };
    // Defaults come first, and user arguments follow them. With 2 user arguments the array holds
    // 12 entries, and the user's two sit at indexes 10 and 11.
    String[] arguments = new String[argv.length + defaultArguments.length];
    for (int i = 0; i < defaultArguments.length; i++)
      arguments[i] = defaultArguments[i];
    for (int i = 0; i < argv.length; i++)
      arguments[i + defaultArguments.length] = argv[i];
    EOApplicationSupport.main(arguments);
  }

  public D2WSAApplication() {
    super();
    EOUserInterfaceParameters.optimizeForMac();
  }

  @Override
  public void finishInitialization() {
    // The delegate is set before super.finishInitialization, so it is already in place while the
    // superclass initializes.
    EOControllerFactory.sharedControllerFactory().setDelegate(this);
    
    super.finishInitialization();
    
    D2WSAService.setEnabledIcon(EOUserInterfaceParameters.localizedIcon("EnabledService"));
    D2WSAService.setDisabledIcon(EOUserInterfaceParameters.localizedIcon("DisabledService"));
    
    D2WSAOperation.setEnabledIcon(EOUserInterfaceParameters.localizedIcon("EnabledOperation"));
    D2WSAOperation.setDisabledIcon(EOUserInterfaceParameters.localizedIcon("DisabledOperation"));
  }

  /**
   * Instead of quitting when no windows remain, this activates the default controllers again and
   * ends the current event.
   */
  protected void _quitSinceNoWindowsAvailable() {
    EOControllerFactory.sharedControllerFactory().activateDefaultControllers();
    EOSwingUtilities.eventEnded();
  }

  public boolean controllerFactoryShouldActivateDefaultControllers(EOControllerFactory factory) {
    // The decision comes from the queued URLs: any URL opens a document and suppresses the connect
    // panel, and an empty queue returns true so the panel appears.
    NSArray urlsToOpen = D2WSAOpenFileHandler.sharedInstance().consumeUrlsToOpen();
    boolean showConnectPanel;
    if(urlsToOpen.count() > 0) {
      showConnectPanel = false;
      // The cast to EOToolFactory matches the "-controllerFactoryClassName" default passed in
      // main.
      for (int i = 0, l = urlsToOpen.count(); i < l; i++) {
        ((EOToolFactory) EOControllerFactory.sharedControllerFactory()).connectToURLWithDocumentType("assistant", new EOURLGlobalID((String) urlsToOpen.objectAtIndex(i)));
      }
    } else {
      showConnectPanel = true;      
    }
    return showConnectPanel;
  }
  
}
