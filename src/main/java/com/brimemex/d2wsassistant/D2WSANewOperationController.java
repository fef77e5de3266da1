/*
 * Runs a modal form that fills in a new D2WSAOperation and reports whether the user confirmed it.
 * runWithOperation binds the operation, resets _dialogSucceeded and activates the enclosing modal
 * dialog controller. The ok and cancel actions set the flag and finish the modal action.
 * canPerformActionNamed enables ok only while _hasValidState holds, and ok also rejects a name
 * already used by another operation in the editing context.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.ui.D2WSAOperation;
import com.brimemex.eoapplication.EOAction;
import com.brimemex.eoapplication.EODialogs;
import com.brimemex.eoapplication.EOModalDialogController;
import com.brimemex.eoapplication.EOUserInterfaceParameters;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eogeneration.EOFormController;
import com.brimemex.eogeneration.EOTitlesController;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class D2WSANewOperationController extends EOFormController {

    /**
     * Set by ok or cancel while the dialog runs, and read by runWithOperation after activate
     * returns.
     */
    private boolean _dialogSucceeded = false;

    public D2WSANewOperationController() {
    }

    public D2WSANewOperationController(EOXMLUnarchiver unarchiver) {
        super(unarchiver);
    }

    public boolean runWithOperation(D2WSAOperation operation) {
        _setObject(operation);

        _dialogSucceeded = false;

        ((EOModalDialogController)supercontroller(EOModalDialogController.class)).activate();

        // Unbinds the operation from the form whatever the outcome.
        _setObject(null);

        return _dialogSucceeded;
    }

    /**
     * True only with an entity, a task, at least one function and a non-empty name. selectedObject
     * must not be null here.
     */
    private boolean _hasValidState() {
        D2WSAOperation operation = (D2WSAOperation)selectedObject();
        
        String operationName = operation.operationName();
        return (
        operation.entity() != null && 
        operation.task() != null && 
        operation.functions().count() > 0 &&
        operationName != null && operationName.length() > 0
        );

    }

    public void setEdited(boolean edited) {
        // intentionally does nothing
    }

    /**
     * Cancel is added before ok.
     */
    protected NSArray defaultActions() {
        NSMutableArray actions = new NSMutableArray(2);

        actions.addObject(EOAction.standardCancelActionForControllerHierarchy());
        actions.addObject(EOAction.standardOkActionForControllerHierarchy());
        return actions;
    }

    /**
     * The action must also be enabled; any other action name is refused.
     */
    public boolean canPerformActionNamed(String actionName) {
        if(isActionNamedEnabled(actionName)) {
            if(actionName.equals("ok")) {
                return _hasValidState();
            }
            if(actionName.equals("cancel")) {
                return true;
            }
        }
        return false;
    }

    public void cancel() {
        _dialogSucceeded = false;
        _finishModalAction();
    }

    public boolean ok() {
        if(_hasValidState()) {

            D2WSAOperation operation = (D2WSAOperation)selectedObject();
            String operationName = operation.operationName();

            // make sure no other operation already has the given name
            NSArray objects = EOTitlesController._objectsInEditingContextWithEntityName(editingContext(), "D2WSAOperation");
            // Names are compared exactly and case-sensitively, and the operation being edited is
            // skipped. If getCustomer already exists, entering getCustomer shows the error and
            // keeps the dialog open, while GetCustomer passes.
            int count = objects.count();
            for(int i=0; i<count; i++) {

                D2WSAOperation testOperation = (D2WSAOperation)objects.objectAtIndex(i);
                if(testOperation != operation) {

                    String testOperationName = testOperation.operationName();

                    if(operationName == testOperationName || (operationName != null && testOperationName != null && operationName.equals(testOperationName))) {
                        EODialogs.runErrorDialog(null, EOUserInterfaceParameters.localizedString("There is already an operation with the name") + " " + operationName + EOUserInterfaceParameters._localizedBang());
                        return false;

                    }
                }
            }

            _dialogSucceeded = true;
            _finishModalAction();

            return true;
        }
        return false;
    }


}
