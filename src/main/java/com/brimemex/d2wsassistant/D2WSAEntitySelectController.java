/*
 * Lets the user add values to, or remove selected values from, a multi-value list under a service,
 * and keeps the document's operations in step. Each change first goes through the superclass, then
 * the enclosing D2WSADocument controller is told which values were added or removed.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.ui.D2WSAService;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eogeneration.EOMultipleValuesEnumerationController;
import com.brimemex.foundation.NSArray;

public class D2WSAEntitySelectController extends EOMultipleValuesEnumerationController {

    public D2WSAEntitySelectController() {
    }
    
    public D2WSAEntitySelectController(EOXMLUnarchiver unarchiver) {
        super(unarchiver);
    }
    
    /**
     * Finds the nearest D2WSADocument supercontroller; the cast requires this controller to sit
     * inside one.
     */
    private D2WSADocument _documentController() {
        return (D2WSADocument) supercontroller(D2WSADocument.class);
    }
    
    @Override
    protected void _addWithObjects(NSArray values) {
        super._addWithObjects(values);
        // Added values go in the second argument and removed ones in the third, with the other
        // left null. The master object must be a D2WSAService.
        _documentController().refreshOperations((D2WSAService) _masterObject(), values, null);
    }
    
    @Override
    protected void _removeWithSelectedObjects(NSArray selectedObjects) {
        super._removeWithSelectedObjects(selectedObjects);
        _documentController().refreshOperations((D2WSAService) _masterObject(), null, selectedObjects);
    }
    
}
