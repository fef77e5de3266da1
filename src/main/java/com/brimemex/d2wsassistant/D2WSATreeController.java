/*
 * Tree controller whose selection changes are passed up the controller chain to the enclosing
 * D2WSADocument's updateDetailUserInterface. Each change then ends the current Swing event.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eogeneration.EOTreeController;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.foundation.NSArray;

public class D2WSATreeController extends EOTreeController {

    /**
     * Public constructor
     */
    public D2WSATreeController() {
        super();
    }

    /**
     * Public constructor
     */
    public D2WSATreeController(EOXMLUnarchiver unarchiver) {
        super(unarchiver);
    }
    
    /**
     * Both selection arrays are ignored; the document reads the current selection itself when it
     * refreshes.
     */
    protected void selectionDidChange(NSArray addedObjects, NSArray removedObjects) {
        invokeMethod(SupercontrollersEnumeration, D2WSADocument.class, "updateDetailUserInterface", null, null);
        EOSwingUtilities.eventEnded();
    }
}
