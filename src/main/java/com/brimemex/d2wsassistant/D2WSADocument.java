/*
 * Edits a rule model that lives on a server. loadDocument pulls an EO model and a D2W model
 * through a D2WSAConnection and converts them into meta objects (D2WSAServer, D2WSAService,
 * D2WSAFunction, D2WSAOperation and parameters) inside the root form controller's editing context.
 * saveDocument and submitDocument convert those objects back and push them. Editing actions read
 * the tree controller's first selected object, and its parent from the first selected path, and
 * then reselect through a delayed callback. updateDetailUserInterface picks an inspector by the
 * selected object's entity name. _validate runs before every save or submit, and
 * canPerformActionNamed enables each action from the current selection.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.common.D2WSAEntity;
import com.brimemex.d2wsassistant.common.D2WSAFunction;
import com.brimemex.d2wsassistant.common.D2WSAParameter;
import com.brimemex.d2wsassistant.common.D2WSAService;
import com.brimemex.d2wsassistant.ui.D2WSAInputParameter;
import com.brimemex.d2wsassistant.ui.D2WSAOperation;
import com.brimemex.d2wsassistant.ui.D2WSAOutputParameter;
import com.brimemex.d2wsassistant.ui.D2WSAProperty;
import com.brimemex.d2wsassistant.ui.D2WSAServer;
import com.brimemex.d2wsassistant.ui.D2WSATask;
import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.eoapplication.EOController;
import com.brimemex.eoapplication.EODialogs;
import com.brimemex.eoapplication.EOUserInterfaceParameters;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.eogeneration.EOControllerFactory;
import com.brimemex.eogeneration.EOFormController;
import com.brimemex.eogeneration.EOTitlesController;
import com.brimemex.eogeneration.EOTreeController;
import com.brimemex.eotool.EOURLDocument;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDelayedCallbackCenter;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSUndoManager;
import com.brimemex.foundation._NSStringUtilities;

public class D2WSADocument extends EOURLDocument {
    /**
     * Holds the loaded EO and D2W models and makes every server call (load, revert, push, freeze);
     * each constructor creates a new one, and clearDocument resets it.
     */
    private D2WSAConnection _connection;
    /**
     * The meta object the inspectors currently show; updateDetailUserInterface compares it with
     * the tree selection, so inspectors are rebuilt only when the selection really changes.
     */
    private EOEnterpriseObject _detailObject;
    /**
     * Cached task for new operations, picked on first use in newOperation and cleared in
     * clearDocument so that a newly loaded document picks again from its own tasks.
     */
    private EOEnterpriseObject _defaultType;
    /**
     * Cached default entity for new operations, with the same lifecycle as _defaultType.
     */
    private EOEnterpriseObject _defaultEntity;
    /**
     * True while newOperation's dialog is open, so selection changes made during the dialog do not
     * rebuild the inspectors.
     */
    private boolean _runningDialog;

    /**
     * Selector for the tree controller's setSelectedObject(Object), invoked later through
     * NSDelayedCallbackCenter by selectMetaObject.
     */
    private final static NSSelector _setSelectedObjectSelector = new NSSelector("setSelectedObject", new Class[] { Object.class });
    
    /**
     * Starts with a new connection and no cached selection or defaults; the models stay empty
     * until loadDocument runs.
     */
    public D2WSADocument() {
        super();
        _connection = new D2WSAConnection();
        _detailObject = null;
        _defaultType = null;
        _defaultEntity = null;
        _runningDialog = false;
    }
    
    /**
     * Unarchiving constructor; apart from the superclass call, it sets the same state as the
     * no-argument constructor.
     */
    public D2WSADocument(EOXMLUnarchiver unarchiver) {
        super(unarchiver);
        _connection = new D2WSAConnection();
        _detailObject = null;
        _defaultType = null;
        _defaultEntity = null;
        _runningDialog = false;
    }

    /**
     * Treats a missing Boolean as false, so an operation whose isFrozen or isDefault is null
     * counts as neither frozen nor default.
     */
    private static boolean _booleanValue(Boolean booleanObject) {
        return booleanObject == null ? false : booleanObject.booleanValue();
    }
    
    /**
     * Reverts the server-side rules first; if the connection reports failure, an
     * IllegalStateException is thrown and the superclass revert never runs.
     */
    protected boolean _revert() {
        if (!_connection.revertD2WModelWithURL(url()))
            throw new IllegalStateException("Can't revert rules on server");
        return super._revert();
    }
    
    /**
     * Tears down in a fixed order: inspectors are emptied and subcontroller connections are
     * broken, then the root form is detached from its object and prepared for a new task. Last,
     * the cached objects are dropped and the connection is reset, so the next loadDocument starts
     * from empty models.
     */
    protected void clearDocument() {
        clearDetailUserInterface();
        breakConnectionToSubcontrollers();
        EOFormController rootFormController = _rootFormController();
        if (rootFormController != null) {
            rootFormController._setObject(null);
            rootFormController.prepareForNewTask(true);
        }
        _detailObject = null;
        _defaultType = null;
        _defaultEntity = null;
        _connection.reset();
    }
    
    /**
     * Both models must be loaded before conversion, because createMetaObjectsInEditingContext
     * reads them back from the connection; a load failure propagates out before any meta object is
     * created.
     */
    protected void loadDocument(String url) throws IllegalStateException {
        _connection.loadEOModelWithURL(url);
        _connection.loadD2WModelWithURL(url);
        EOFormController rootFormController = _rootFormController();
        EOEditingContext editingContext = _editingContext();
        // The converter returns the root of the new object graph; it is cast to D2WSAServer to
        // record the URL it came from, so the URL can be read back from that object.
        EOEnterpriseObject rootMetaObject = D2WSAConverter.defaultConverter().createMetaObjectsInEditingContext(_connection.eomodel(), _connection.d2wmodel(), editingContext);
        ((D2WSAServer)rootMetaObject).setServerUrl(url);
        // Only controllers that are currently visible get their connection established, and this
        // happens before the root object is set on the root form.
        EOController.Enumeration enumeration = controllerEnumeration(ControllerAndSubcontrollersEnumeration, EOComponentController.class);
        while (enumeration.hasMoreElements()) {
            EOComponentController controller = (EOComponentController)enumeration.nextController();
            if (controller.isVisible())
                controller.establishConnection();
        }
        // Setting the root form's object is what makes _rootMetaObject return this object later;
        // selecting it puts the tree on the root.
        rootFormController._setObject(rootMetaObject);
        selectMetaObject(rootMetaObject);
        // Clears the undo history so that inserting the loaded meta objects cannot be undone as if
        // it were a user edit.
        NSUndoManager undoManager = editingContext.undoManager();
        if (undoManager != null)
            undoManager.removeAllActions();
    }
    
    /**
     * Appends one line to a validation report, with a newline separating it from earlier lines.
     * The template is localized before its placeholders are replaced, so localized text must keep
     * the placeholder keys, and a null value leaves its key untouched. Example: "The name '#' is
     * used for multiple service names" with '#' set to "Billing" becomes "The name 'Billing' is
     * used for multiple service names" plus the localized dot.
     */
    private void _appendValidationMessageToStringBuffer(StringBuffer buffer, String messageWithoutReplacements, String replacementKey1, String replacementValue1, String replacementKey2, String replacementValue2) {
        if (buffer.length() > 0)
            buffer.append('\n');
        String message = EOUserInterfaceParameters.localizedString(messageWithoutReplacements);
        if (replacementValue1 != null)
            message = _NSStringUtilities.replaceAllInstancesOfString(message, replacementKey1, replacementValue1);
        if (replacementValue2 != null)
            message = _NSStringUtilities.replaceAllInstancesOfString(message, replacementKey2, replacementValue2);
        buffer.append(message + EOUserInterfaceParameters._localizedDot());
    }
            
    /**
     * Reads the name at keyPath on each object and returns whether any name is null or empty; the
     * two arrays are filled without repeats. A null objects array counts as zero objects. A name
     * counts as a duplicate only if it appears again later in the list, and only names with no
     * later copy get the identifier check.
     */
    private boolean _validateNames(NSArray objects, String keyPath, NSMutableArray duplicateNames, NSMutableArray invalidNames) {
        boolean foundOneWithNoName = false;
        int objectsCount = objects != null ? objects.count() : 0;
        for (int i = 0; i < objectsCount; i++) {
            EOEnterpriseObject eo = (EOEnterpriseObject) objects.objectAtIndex(i);
            String name = (String) eo.valueForKey(keyPath);
            if ((name == null) || (name.length() == 0)) {
                foundOneWithNoName = true;
            } else {
                // Looks only forward: for names ["Find","Find"], index 0 finds the later copy and
                // records "Find" as a duplicate, while index 1 finds none and goes on to the
                // identifier check.
                boolean foundDuplicate = false;
                for (int j = i+1; j < objectsCount; j++) {
                    EOEnterpriseObject eoDuplicate = (EOEnterpriseObject) objects.objectAtIndex(j);
                    String duplicateName = (String) eoDuplicate.valueForKey(keyPath);
                    if ((duplicateName != null) && name.equals(duplicateName)) {
                        foundDuplicate = true;
                        break;
                    }
                }
                if (foundDuplicate) {
                    if (!duplicateNames.containsObject(name))
                        duplicateNames.addObject(name);
                } else {
                    boolean isValidJavaIdentifier = false;
                    // A parameter bound to an adjunct property is exempt from the identifier check
                    // (continue moves to the next object), but it still counts toward the
                    // missing-name and duplicate checks.
                    if (eo instanceof D2WSAParameter) {
                        D2WSAParameter parameter = (D2WSAParameter)eo;
                        if (D2WSAUtil.booleanValue(parameter.property().isAdjunct()))
                            continue;
                    }
                    // The first character must be a Java identifier start, so "2nd" fails. Any '$'
                    // after it is rejected even though Java allows it, so "get$x" is invalid while
                    // "getX" passes; a leading '$' still passes the first test.
                    if (Character.isJavaIdentifierStart(name.charAt(0))) {
                        isValidJavaIdentifier = true;
                        int length = name.length();
                        for (int j = 1; j < length; j++) {
                            if ( (! Character.isJavaIdentifierPart(name.charAt(j))) || (name.charAt(j) == '$')) {
                                isValidJavaIdentifier = false;
                                break;
                            }
                        }
                    }
                    if ( (!isValidJavaIdentifier) && (!invalidNames.containsObject(name)))
                        invalidNames.addObject(name);
                }
            }
        }
        return foundOneWithNoName;
    }
    
    /**
     * Writes the messages for one kind of object in a fixed order: at most one missing-names line,
     * then one line per duplicate name, then one line per invalid name. entityMessage is spliced
     * into each template before localization.
     */
    private void _validateEntity(String entityMessage, NSArray objects, String keyPath, StringBuffer buffer) {
        NSMutableArray duplicateNames = new NSMutableArray();
        NSMutableArray invalidNames = new NSMutableArray();
        boolean foundOneWithNoName = _validateNames(objects, keyPath, duplicateNames, invalidNames);
        if (foundOneWithNoName)
            _appendValidationMessageToStringBuffer(buffer, "There are missing " + entityMessage + " names", null, null, null, null);

        int duplicateCount = D2WSAUtil.count(duplicateNames);
        for (int i = 0; i < duplicateCount; i++)
            _appendValidationMessageToStringBuffer(buffer, "The name '#' is used for multiple " + entityMessage + " names", "#", (String)duplicateNames.objectAtIndex(i), null, null);

        int invalidCount = D2WSAUtil.count(invalidNames);
        for (int i = 0; i < invalidCount; i++)
            _appendValidationMessageToStringBuffer(buffer, "The name '#' is an invalid " + entityMessage + " name", "#", (String)invalidNames.objectAtIndex(i), null, null);
    }
    
    /**
     * Reports a result whose public name equals an argument's public name but maps to a different
     * property; the same public name on the same property is accepted. Example: argument "id" on
     * property customerID and result "id" on orderID produce one collision line naming both
     * properties.
     */
    private void _validateAcrossArgumentsAndResults(NSArray arguments, NSArray results, StringBuffer buffer) {
        NSMutableDictionary argumentsNames = new NSMutableDictionary();
        
        int argumentsCount = D2WSAUtil.count(arguments);
        for (int i = 0; i < argumentsCount; i++) {
            D2WSAInputParameter eo = (D2WSAInputParameter)arguments.objectAtIndex(i);
            // takeValueForKey takes the value first, so the map goes from public name to property
            // name; a later argument with the same public name replaces the earlier entry.
            argumentsNames.takeValueForKey(eo.propertyName(), eo.displayPublicName());
        }

        int resultsCount = D2WSAUtil.count(results);
        for (int i = 0; i < resultsCount; i++) {
            D2WSAOutputParameter eo = (D2WSAOutputParameter)results.objectAtIndex(i);
            String name = eo.displayPublicName();
            String resultsPropertyName = eo.propertyName();
            String argumentsPropertyName = (String)argumentsNames.valueForKey(name);
            if ((argumentsPropertyName != null) && (!resultsPropertyName.equals(argumentsPropertyName)))
                _appendValidationMessageToStringBuffer(buffer, "The public result name of '#' collides with the public argument name of '*'", "#", resultsPropertyName, "*", argumentsPropertyName);
        }
    }
    
    /**
     * Returns false without a dialog when there is no root object. Naming errors from the first
     * round show an error dialog and stop. Only a clean first round goes on to the
     * blocked-operation check, where the user may still choose to continue.
     */
    private boolean _validate() {
        D2WSAServer rootMetaObject = _rootMetaObject();
        if (rootMetaObject == null)
            return false;
        
        NSArray operations = rootMetaObject.allOperations();
    
        // first round: general entity validation
        StringBuffer buffer = new StringBuffer();
    
        _validateEntity("service", rootMetaObject.services(), "serviceName", buffer);
        _validateEntity("operation", operations, "operationName", buffer);

        int operationsCount = D2WSAUtil.count(operations);
        for (int i = 0; i < operationsCount; i++) {
            D2WSAOperation operation = (D2WSAOperation)operations.objectAtIndex(i);
            NSArray arguments = operation.arguments();
            NSArray results = operation.results();
            // Argument and result names are checked within each operation, so the same public name
            // may be reused in different operations.
            _validateEntity("public argument", arguments, "displayPublicName", buffer);
            _validateEntity("public result", results, "displayPublicName", buffer);
            _validateAcrossArgumentsAndResults(arguments, results, buffer);
        }
        
        // The heading is inserted at the front only after every message is collected, so the
        // messages keep the order of the checks above.
        if (buffer.length() > 0) {
            buffer.insert(0, EOUserInterfaceParameters.localizedString("Please correct the following errors") + EOUserInterfaceParameters._localizedColon() + "\n\n");
            EODialogs.runErrorDialog("Error", new String(buffer));
            return false;
        }
        
        // second round: warn about operations whose entity is not public in a service they belong to
        buffer = new StringBuffer();
        // Each operation is checked against every service that links to it through a
        // D2WSAFunction. A service whose publicEntities does not contain the operation's entity,
        // by identity, adds one line; a null name shows as "?".
        int numberOfOperations = operations.count();
        for (int i = 0; i < numberOfOperations; i++) {
            // operation
            com.brimemex.d2wsassistant.common.D2WSAOperation operation = (com.brimemex.d2wsassistant.common.D2WSAOperation)operations.objectAtIndex(i);
            String operationName = operation.operationName();
            D2WSAEntity entity = operation.entity();
            boolean isBlocked = false;
            NSArray functions = operation.functions();
            int numberOfFunctions = functions.count();
            for (int j = 0; j < numberOfFunctions; j++) {
                // test all the functions that this operation is used in
                D2WSAFunction function = (D2WSAFunction)functions.objectAtIndex(j);
                D2WSAService service = function.service();
                if (service.publicEntities().indexOfIdenticalObject(entity) == NSArray.NotFound) {
                    String serviceName = service.serviceName();
                    _appendValidationMessageToStringBuffer(buffer, "Operation '#' in service '*'", "#", operationName != null ? operationName : "?", "*", serviceName != null ? serviceName : "?");
                }
            }
        }
        if (buffer.length() > 0) {
            buffer.insert(0, EOUserInterfaceParameters.localizedString("The following operations are blocked because their entities are not selected to be public") + EOUserInterfaceParameters._localizedColon() + "\n\n");
            // Declining cancels the save or submit; choosing Continue lets it go ahead with the
            // blocked operations left in the model.
            if (!EODialogs.runConfirmOperationDialog("Warning", new String(buffer), "Continue")) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Save and submit share one validation, including the warning dialog, so either can be
     * cancelled there.
     */
    protected boolean validateSave() {
        return _validate();
    }
    
    protected boolean validateSubmit() {
        return _validate();
    }
    
    /**
     * Rebuilds a D2W model from the current meta objects, using the loaded EO and D2W models as
     * its base, and pushes it. The flag is true for saveDocument and false for submitDocument; a
     * failed push becomes an IllegalStateException.
     */
    private void _saveOrSubmitDocument(String url, boolean save) {
        if (!_connection.pushD2WModelWithURL(url, D2WSAConverter.defaultConverter().d2wModelFromMetaObjects(_rootMetaObject(), _connection.eomodel(), _connection.d2wmodel()), save))
            throw new IllegalStateException("Can't save rules to server");
    }
    
    protected void saveDocument(String url) throws IllegalStateException {
        _saveOrSubmitDocument(url, true);
    }
    
    protected void submitDocument(String url) throws IllegalStateException {
        _saveOrSubmitDocument(url, false);
    }
    
    /**
     * Submits the current model first, so the server freezes the operation as currently edited;
     * the freeze request is sent only if the submit did not throw.
     */
    protected void freezeOperationWithName(String url, String operationName, String frozenName) throws IllegalStateException {
        submitDocument(url);
        if (!_connection.freezeOperationWithURL(url, operationName, frozenName))
            throw new IllegalStateException("Can't freeze operation on server");
    }
    
    /**
     * Acts only on a service whose isDefault is TRUE. A non-null added list triggers a full
     * refresh of that default service from the models, and the list's contents are not passed on.
     * Otherwise each removed entity is taken out one at a time. When both lists are given, only
     * the added branch runs.
     */
    public void refreshOperations(com.brimemex.d2wsassistant.ui.D2WSAService service, NSArray addedPublicEntities, NSArray removedPublicEntities) {
        if (service != null) {
            Boolean serviceIsDefault = service.isDefault();
            if ((serviceIsDefault != null) && (serviceIsDefault.equals(Boolean.TRUE))) {
                D2WSAConverter defaultConverter = D2WSAConverter.defaultConverter();
                EOEditingContext editingContext = _editingContext(); 
                if (addedPublicEntities != null)
                    defaultConverter.refreshDefaultServiceWithNewPublicEntities(service, editingContext, _connection.eomodel(), _connection.d2wmodel());
                else if (removedPublicEntities != null) {
                    int removedPublicEntitiesCount = removedPublicEntities.count();
                    for (int i = 0; i < removedPublicEntitiesCount; i++) {
                        com.brimemex.d2wsassistant.ui.D2WSAEntity publicEntity = (com.brimemex.d2wsassistant.ui.D2WSAEntity)removedPublicEntities.objectAtIndex(i);
                        defaultConverter.removePublicEntityFromDefaultService(publicEntity, service, editingContext);
                    }
                }
            }
        }
    }
    
    /**
     * Expects a loaded root object. Every new service gets the same fixed name, so adding a second
     * one without renaming fails validation as a duplicate.
     */
    public void newService() {
        EOEnterpriseObject rootMetaObject = _rootMetaObject();
        com.brimemex.d2wsassistant.ui.D2WSAService service = new com.brimemex.d2wsassistant.ui.D2WSAService();
        _editingContext().insertObject(service);
        service.setServiceName("Service");
        rootMetaObject.addObjectToBothSidesOfRelationshipWithKey(service, "services");
        selectMetaObject(service);
    }
    
    /**
     * Commits pending edits first, so the selection and defaults read below reflect what the user
     * typed.
     */
    public void newOperation() {
        endEditing();

        EOEditingContext editingContext = _editingContext();
        EOEnterpriseObject selectedMetaObject = _selectedMetaObject();
        EOEnterpriseObject metaObject = selectedMetaObject;
        // When an operation's function is selected, its tree parent is used instead, so the new
        // operation joins that same service.
        if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction))
            metaObject = _selectedMetaObjectParent();
        
        if (_defaultType == null) {
            // default is 'search'
            NSArray tasks = EOTitlesController._objectsInEditingContextWithEntityName(editingContext, "D2WSATask");
            // With no tasks there is no default type. If no task is the search task, the first
            // task is kept; if several match, the last one wins.
            int tasksCount = tasks.count();
            if (tasksCount > 0) {
                _defaultType = (EOEnterpriseObject)tasks.objectAtIndex(0);
                for (int i = 0; i < tasksCount; i++) {
                    D2WSATask task = (D2WSATask)tasks.objectAtIndex(i);
                    if (task.taskName().equals(D2WSATask._SearchTask))
                        _defaultType = task;
                }
            }
        }
        if (_defaultEntity == null) {
            // default is the first entity sorted alphabetically by name
            NSArray entities = EOTitlesController._objectsInEditingContextWithEntityName(editingContext, "D2WSAEntity");
            // For example, entities Order, Customer and Invoice sort to Customer, Invoice, Order,
            // so Customer becomes the default.
            entities = EOSortOrdering.sortedArrayUsingKeyOrderArray(entities, new NSArray(new EOSortOrdering("name", EOSortOrdering.CompareAscending)));
            if (entities.count() > 0)
                _defaultEntity = (EOEnterpriseObject)entities.objectAtIndex(0);
        }
        
        D2WSAOperation operation = new D2WSAOperation();
        editingContext.insertObject(operation);
        operation.setOperationName("Operation");
        if (_defaultType != null)
            operation.addObjectToBothSidesOfRelationshipWithKey(_defaultType, "task");
        if (_defaultEntity != null)
            operation.addObjectToBothSidesOfRelationshipWithKey(_defaultEntity, "entity");

        // if a service is selected, add this operation to it
        if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAService)) {
            // When no service is selected, for instance with the root selected, no D2WSAFunction
            // is created, and the operation starts out in no service.
            com.brimemex.d2wsassistant.ui.D2WSAFunction function = new com.brimemex.d2wsassistant.ui.D2WSAFunction();
            editingContext.insertObject(function);
            operation.addObjectToBothSidesOfRelationshipWithKey(function, "functions");
            metaObject.addObjectToBothSidesOfRelationshipWithKey(function, "functions");
        }

        // Set before the modal dialog opens; any selection callback fired while it is open leaves
        // the inspectors alone.
        _runningDialog = true;
        D2WSANewOperationController newOperationController = (D2WSANewOperationController)controllerWithKeyValuePair(SubcontrollersEnumeration, D2WSANewOperationController.class, null, null);
        // A true result means the user accepted; the new operation's first function is then
        // selected.
        if (newOperationController.runWithOperation(operation)) {
            NSArray functions = operation.functions();
            // without a function the selection stays where it was
            if ((functions != null) && (functions.count() > 0))
                selectMetaObject((EOEnterpriseObject)functions.objectAtIndex(0));
        } else {
            // cancel pressed, so undo 'add object'
            editingContext.deleteObject(operation);
            // Restores the selection captured before the parent substitution above, so a selected
            // function stays selected.
            selectMetaObject(selectedMetaObject);
        }
        
        // The flag must be cleared before the explicit refresh, or updateDetailUserInterface would
        // return without doing anything.
        _runningDialog = false;
        updateDetailUserInterface();
    }
    
    /**
     * Only D2WSAService and D2WSAFunction selections delete anything. Every branch that deletes
     * first clears the inspectors, so no form keeps showing a deleted object, and then selects the
     * former parent.
     */
    public void deleteItem() {
        endEditing();

        EOEnterpriseObject metaObject = _selectedMetaObject();
        EOEnterpriseObject metaObjectParent = _selectedMetaObjectParent();
        if (metaObject != null) {
            String deleteString = EOUserInterfaceParameters.localizedString("Delete");
            if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAService) {
                com.brimemex.d2wsassistant.ui.D2WSAService service = (com.brimemex.d2wsassistant.ui.D2WSAService)metaObject;
                NSArray functions = service.functions();
                int functionsCount = functions.count();
                // A service with no functions is deleted without asking; otherwise the user must
                // confirm in the Delete dialog, or nothing happens.
                if ((functionsCount == 0) || EODialogs.runConfirmOperationDialog(deleteString, EOUserInterfaceParameters.localizedString("Do you really want to delete the service") + " " + service.serviceName() + " " + EOUserInterfaceParameters._localizedOpenBracket() + EOUserInterfaceParameters.localizedString("the operations within this service will be deleted as well") + EOUserInterfaceParameters._localizedCloseBracket() + EOUserInterfaceParameters._localizedQuestionMark(), deleteString, EOUserInterfaceParameters.localizedString("Don't Delete"))) {
                    clearDetailUserInterface();
                    // An operation that is also linked from another service has more than one
                    // function and is left in place; only the service's own link to it goes away
                    // with the service.
                    for (int i = 0; i < functionsCount; i++) {
                        com.brimemex.d2wsassistant.ui.D2WSAFunction function = (com.brimemex.d2wsassistant.ui.D2WSAFunction)functions.objectAtIndex(i);
                        D2WSAOperation operation = (D2WSAOperation)function.operation();
                        // delete operations that are used only in this service
                        if ((operation != null) && (operation.functions().count() == 1))
                            _editingContext().deleteObject(operation);
                    }
                    _editingContext().deleteObject(service);
                    selectMetaObject(metaObjectParent);
                }
            } else if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction) {
                com.brimemex.d2wsassistant.ui.D2WSAFunction function = (com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject;
                D2WSAOperation operation = (D2WSAOperation)function.operation();
                // Dialog choice 0 removes only this service's link, choice 1 deletes the operation
                // from every service, and any other value deletes nothing.
                if (operation.functions().count() > 1) {
                    // operation is shared by multiple services
                    int dialogChoice = EODialogs.runChooseOperationDialog(deleteString, EOUserInterfaceParameters.localizedString("The operation is used in multiple services") + EOUserInterfaceParameters._localizedDot() + " " + EOUserInterfaceParameters.localizedString("Delete all of them") + EOUserInterfaceParameters._localizedQuestionMark(), "Delete Selected", "Delete All");
                    switch (dialogChoice) {
                        case 0:
                            clearDetailUserInterface();
                            // remove the operation from the selected service only
                            _editingContext().deleteObject(function);
                            selectMetaObject(metaObjectParent);
                            break;
                        case 1:
                            clearDetailUserInterface();
                            _editingContext().deleteObject(operation);
                            selectMetaObject(metaObjectParent);
                            break;
                        default:
                            break;
                    }
                } else {
                    // operation just has one service, so delete the whole operation object
                    clearDetailUserInterface();
                    _editingContext().deleteObject(operation);
                    selectMetaObject(metaObjectParent);
                }
            }
        }
    }
    
    /**
     * Creates a new D2WSAService under the root named cloneName and copies its transaction, WSDL
     * and enabled flags. Non-default operations are shared rather than copied: each gets a new
     * D2WSAFunction that also links it into the clone. The clone's public entities are the same
     * entity objects.
     */
    private EOEnterpriseObject _cloneService(com.brimemex.d2wsassistant.ui.D2WSAService service, String cloneName) {
        EOEnterpriseObject parent = _rootMetaObject();
        com.brimemex.d2wsassistant.ui.D2WSAService newService = new com.brimemex.d2wsassistant.ui.D2WSAService();
        _editingContext().insertObject(newService);
        newService.setServiceName(cloneName);
        newService.setTransactionEnabled(service.transactionEnabled());
        newService.setAllowsWSDLGeneration(service.allowsWSDLGeneration());
        newService.setEnabled(service.enabled());
        parent.addObjectToBothSidesOfRelationshipWithKey(newService, "services");

        NSArray operations = service.operations();
        int count = operations.count();
        for (int i = 0; i < count; i++) {
            D2WSAOperation operation = (D2WSAOperation)operations.objectAtIndex(i);
            // A null isDefault counts as not default, so such operations are linked into the
            // clone.
            Boolean operationIsDefault = operation.isDefault();
            // skip the default operations
            if ((operationIsDefault == null) || (operationIsDefault.equals(Boolean.FALSE))) {
                com.brimemex.d2wsassistant.ui.D2WSAFunction function = new com.brimemex.d2wsassistant.ui.D2WSAFunction();
                _editingContext().insertObject(function);
                operation.addObjectToBothSidesOfRelationshipWithKey(function, "functions");
                newService.addObjectToBothSidesOfRelationshipWithKey(function, "functions");
            }
        }
        
        NSArray publicEntities = service.publicEntities();
        count = publicEntities.count();
        for (int i = 0; i < count; i++) {
            com.brimemex.d2wsassistant.ui.D2WSAEntity publicEntity = (com.brimemex.d2wsassistant.ui.D2WSAEntity)publicEntities.objectAtIndex(i);
            newService.addObjectToBothSidesOfRelationshipWithKey(publicEntity, "publicEntities");
        }
        
        return newService;
    }
    
    /**
     * Copies an operation under cloneName, including its className and frozen flag; entity and
     * task are shared references. For every service the original is in, a new function with the
     * same enabled flag links the clone there. Arguments and results are new objects with the same
     * index, public name and shared property, and arguments also keep their search operator.
     */
    private EOEnterpriseObject _cloneOperation(D2WSAOperation operation, String cloneName) {
        EOEditingContext editingContext = _editingContext();
        D2WSAOperation newOperation = new D2WSAOperation();
        editingContext.insertObject(newOperation);
        newOperation.setOperationName(cloneName);
        newOperation.setClassName(operation.className());
        newOperation.setIsFrozen(operation.isFrozen());
        newOperation.setEntity(operation.entity());
        newOperation.setTask(operation.task());
        
        NSArray functions = operation.functions();
        int count = functions.count();
        for (int i = 0; i < count; i++) {
            com.brimemex.d2wsassistant.ui.D2WSAFunction function = (com.brimemex.d2wsassistant.ui.D2WSAFunction)functions.objectAtIndex(i);
            com.brimemex.d2wsassistant.ui.D2WSAFunction newFunction = new com.brimemex.d2wsassistant.ui.D2WSAFunction();
            editingContext.insertObject(newFunction);
            newFunction.setEnabled(function.enabled());
            newOperation.addObjectToBothSidesOfRelationshipWithKey(newFunction, "functions");
            D2WSAService service = function.service();
            // The new function is attached to both the clone and the original's service, so the
            // clone shows up in every service where the original appears.
            service.addObjectToBothSidesOfRelationshipWithKey(newFunction, "functions");
        }

        NSArray arguments = operation.arguments();
        count = arguments.count();
        for (int i = 0; i < count; i++) {
            D2WSAInputParameter argument = (D2WSAInputParameter)arguments.objectAtIndex(i);
            D2WSAInputParameter newArgument = new D2WSAInputParameter();
            editingContext.insertObject(newArgument);
            newArgument.setIndex(argument.index());
            newArgument.setPublicName(argument.publicName());
            newArgument.setProperty(argument.property());
            newArgument.setSearchOperator(argument.searchOperator());
            newOperation.addObjectToBothSidesOfRelationshipWithKey(newArgument, "arguments");
        }
        
        NSArray results = operation.results();
        count = results.count();
        for (int i = 0; i < count; i++) {
            D2WSAOutputParameter result = (D2WSAOutputParameter)results.objectAtIndex(i);
            D2WSAOutputParameter newResult = new D2WSAOutputParameter();
            editingContext.insertObject(newResult);
            newResult.setIndex(result.index());
            newResult.setPublicName(result.publicName());
            newResult.setProperty(result.property());
            newOperation.addObjectToBothSidesOfRelationshipWithKey(newResult, "results");
        }
        
        return newOperation;
    }
    
    /**
     * A default service needs confirmation first, because its default operations are not cloned.
     * The name dialog suggests the old name plus "Clone", e.g. "OrderService" becomes
     * "OrderServiceClone". A null name clones nothing.
     */
    public void cloneItem() {
        endEditing();
    
        EOEnterpriseObject metaObject = _selectedMetaObject();
        EOEnterpriseObject newMetaObject = null;
        if (metaObject != null) {
            String cloneString = EOUserInterfaceParameters.localizedString("Clone");
            if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAService) {
                Boolean serviceIsDefault = ((com.brimemex.d2wsassistant.ui.D2WSAService)metaObject).isDefault();
                if ((serviceIsDefault != null) && (serviceIsDefault.equals(Boolean.TRUE))) {
                    if (!EODialogs.runConfirmOperationDialog(cloneString, EOUserInterfaceParameters.localizedString("Default operations can only exist in the default service and will not be cloned") + EOUserInterfaceParameters._localizedBang(), cloneString,  EOUserInterfaceParameters.localizedString("Don't Clone")))
                        return;
                }
            }
            String oldName = null;
            if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAService)
                oldName = ((com.brimemex.d2wsassistant.ui.D2WSAService)metaObject).serviceName();
            else if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)
                oldName = ((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation().operationName();
            String cloneName = EODialogs.runStringInputDialog(cloneString, EOUserInterfaceParameters.localizedString("Please enter a name for the clone") + EOUserInterfaceParameters._localizedColon(), cloneString, null, 256, (oldName != null ? oldName : "") + "Clone", "cloneItem", false, 2);
            if (cloneName != null) {
                if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAService) {
                    newMetaObject = _cloneService((com.brimemex.d2wsassistant.ui.D2WSAService)metaObject, cloneName);
                } else if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction) {
                    D2WSAOperation operation = (D2WSAOperation)((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation();
                    // For an operation, the clone's first function is selected, which links it to
                    // the service of the original's first function.
                    newMetaObject = (EOEnterpriseObject)((D2WSAOperation)_cloneOperation(operation, cloneName)).functions().objectAtIndex(0);
                }
            }
        }
        // When nothing was cloned, the original object is selected again.
        selectMetaObject(newMetaObject != null ? newMetaObject : metaObject);
    }
    
    /**
     * Returns true when the selection is not a D2WSAFunction, because there is nothing to freeze.
     * Otherwise it returns true only after the server freezes the operation, and false for an
     * empty operation name, a cancelled dialog or a failure. The suggested frozen name is the
     * capitalized operation name, e.g. "findOrders" becomes "FindOrders".
     */
    public boolean freeze() {
        endEditing();
        
        boolean result = true;
        EOEnterpriseObject metaObject = _selectedMetaObject();
        if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)) {
            result = false;
            com.brimemex.d2wsassistant.common.D2WSAOperation operation = ((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation();
            String className = operation.operationName();
            if ((className != null) && (className.length() > 0)) {
                String userSpecifiedName = EODialogs.runStringInputDialog(EOUserInterfaceParameters.localizedString("Freeze"), EOUserInterfaceParameters.localizedString("Please enter a name for the frozen operation") + EOUserInterfaceParameters._localizedColon(), EOUserInterfaceParameters.localizedString("Freeze"), null, 256, _NSStringUtilities.capitalizedString(className), "freezeName", false, 2);
                if (userSpecifiedName != null) {
                    try {
                        // The submit and the server freeze happen before any local field changes,
                        // so a failure leaves the operation unfrozen locally.
                        freezeOperationWithName(url(), className, userSpecifiedName);
                        operation.setClassName(userSpecifiedName);
                        operation.setIsFrozen(Boolean.TRUE);
                        result = true;
                    } catch (Exception ex) {
                        // Details are logged only when critical debug logging is allowed for that
                        // group; the dialog below is shown either way.
                        if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 8192L)) {
                            NSLog.debug.appendln("Freeze error: " + ex.getMessage());
                            NSLog.debug.appendln(ex);
                        }
                        // Brings the document forward before the error dialog, so the dialog
                        // appears over this document.
                        makeVisible();
                        String errorMessage = EOUserInterfaceParameters.localizedString("Freeze failed") + EOUserInterfaceParameters._localizedColon() + " " + ex.getMessage() + EOUserInterfaceParameters._localizedBang();
                        EODialogs.runErrorDialog(EOUserInterfaceParameters.localizedString("Freeze"), errorMessage);
                    }
                }
            }
        }
        
        // Runs on every path, so the frozen-state inspector matches the operation's flag.
        updateDetailSwitchViews();
        
        return result;
    }
    
    /**
     * Changes local state only: the class name is cleared and the frozen flag set false, and the
     * server is not contacted.
     */
    public void unfreeze() {
        endEditing();
        
        EOEnterpriseObject metaObject = _selectedMetaObject();
        if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)) {
            com.brimemex.d2wsassistant.common.D2WSAOperation operation = ((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation();
            operation.setClassName(null);
            operation.setIsFrozen(Boolean.FALSE);
        }
        
        updateDetailSwitchViews();
        
    }
    
    /**
     * For an unfrozen operation this calls freeze, which contacts the server. For a frozen one it
     * only renames locally, so the new name reaches the server with the next save or submit.
     */
    public void setFrozenName() {
        endEditing();
        
        EOEnterpriseObject metaObject = _selectedMetaObject();
        if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)) {
            com.brimemex.d2wsassistant.common.D2WSAOperation operation = ((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation();
            if (!_booleanValue(operation.isFrozen())) {
                // if the operation is not yet frozen, then freeze so that we have some frozen name
                freeze();
            } else {
                String frozenName = operation.className();
                String userSpecifiedName = EODialogs.runStringInputDialog(EOUserInterfaceParameters.localizedString("Freeze"), EOUserInterfaceParameters.localizedString("Please enter a name for the frozen operation") + EOUserInterfaceParameters._localizedColon(), null, null, 256, frozenName, "freezeName", false, 2);
                if (userSpecifiedName != null) {
                    operation.setClassName(userSpecifiedName);
                    operation.setIsFrozen(Boolean.TRUE);
                }
            }
        }
    }
    
    /**
     * Treats the selected function's tree parent as a D2WSAService. submit() must succeed, so the
     * server runs the current model. A "test" window controller is then opened, and its
     * D2WSATester gets the unspecified-argument key and a freshly converted model before test
     * runs.
     */
    public void testOperation() {
        endEditing();
        
        EOEnterpriseObject metaObject = _selectedMetaObject();
        if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)) {
            com.brimemex.d2wsassistant.common.D2WSAOperation operation = ((D2WSAFunction)metaObject).operation();
            D2WSAService service = (D2WSAService)_selectedMetaObjectParent();
            if (submit()) {
                EOControllerFactory controllerFactory = EOControllerFactory.sharedControllerFactory();
                EOController controller = controllerFactory.controllerWithSpecification(controllerFactory._specificationWithParameters("window", null, "test"), true);
                D2WSATester tester = (D2WSATester)controller.controllerWithKeyValuePair(SubcontrollersEnumeration, D2WSATester.class, null, null);
                if (tester != null) {
                    D2WSAServer server = _rootMetaObject();
                    if (server != null) {
                        tester.setUnspecifiedArgumentKey(server.unspecifiedArgumentKey());
                        tester.setModel(D2WSAConverter.defaultConverter().d2wModelFromMetaObjects(server, _connection.eomodel(), _connection.d2wmodel()));
                    }
                    // The parameters array order matches the indices read in performTask: document
                    // URL, service name, operation name.
                    controllerFactory.performTaskWithController(tester, new EOControllerFactory.ControllerTaskAdaptor() {
                        public boolean performTask(EOController tester, Object[] parameters) {
                            return ((D2WSATester)tester).test((String)parameters[0], (String)parameters[1], (String)parameters[2]);
                        }
                    }, new Object[] { url(), service.serviceName(), operation.operationName() });
                }
            }
        }
    }
    
    /**
     * Disabled actions return false before any other check. newOperation needs at least one
     * service; freeze and unfreeze depend on the frozen flag; setFrozenName and testOperation need
     * a selected function. Names not handled here go to the superclass.
     */
    public boolean canPerformActionNamed(String actionName) {
        if (isActionNamedEnabled(actionName)) {
            if (actionName.equals("newService"))
                return true;
            
            if (actionName.equals("newOperation")) {
                D2WSAServer rootMetaObject = _rootMetaObject();
                return rootMetaObject != null ? rootMetaObject.services().count() > 0 : false;
            }
    
            if (actionName.equals("deleteItem")) {
                EOEnterpriseObject metaObject = _selectedMetaObject();
                if (metaObject != null) {
                    // Starts TRUE, so a selection that is neither a service nor a function, or a
                    // function without an operation, counts as not deletable; a null isDefault
                    // counts as deletable.
                    Boolean isDefault = Boolean.TRUE;
                    if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction) {
                        com.brimemex.d2wsassistant.common.D2WSAOperation operation = ((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation();
                        if (operation != null)
                            isDefault = operation.isDefault();
                    } else if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAService) {
                        isDefault = ((com.brimemex.d2wsassistant.ui.D2WSAService)metaObject).isDefault();
                    }
                    return ((isDefault == null) || isDefault.equals(Boolean.FALSE));
                } else
                    return false;
            }
    
            // Cloning is offered only for services and functions, matching the two branches in
            // cloneItem.
            if (actionName.equals("cloneItem")) {
                EOEnterpriseObject metaObject = _selectedMetaObject();
                if (metaObject != null) {
                    if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)
                        return true;
                   if (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAService)
                       return true;
                }
                return false;
            }
            
            if (actionName.equals("freeze")) {
                EOEnterpriseObject metaObject = _selectedMetaObject();
                if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)) {
                    com.brimemex.d2wsassistant.common.D2WSAOperation operation = ((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation();
                    if (operation != null)
                        return !_booleanValue(operation.isFrozen());
                }
                return false;
            }
            
            if (actionName.equals("unfreeze")) {
                EOEnterpriseObject metaObject = _selectedMetaObject();
                if ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction)) {
                    com.brimemex.d2wsassistant.common.D2WSAOperation operation = ((com.brimemex.d2wsassistant.ui.D2WSAFunction)metaObject).operation();
                    if (operation != null)
                        return _booleanValue(operation.isFrozen());
                }
                return false;
            }
            
            if (actionName.equals("setFrozenName")) {
                EOEnterpriseObject metaObject = _selectedMetaObject();
                return ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction));
            }
            
            if (actionName.equals("testOperation")) {
                EOEnterpriseObject metaObject = _selectedMetaObject();
                return ((metaObject != null) && (metaObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction));
            }
            
            return super.canPerformActionNamed(actionName);
        }
        return false;
    }
    
    /**
     * The root form is the subcontroller whose entityName is D2WSAServer; the editing context and
     * the root meta object both come from it.
     */
    private EOFormController _rootFormController() {
        return (EOFormController)controllerWithKeyValuePair(SubcontrollersEnumeration, EOFormController.class, "entityName", "D2WSAServer");
    }

    private EOEditingContext _editingContext() {
        return _rootFormController().editingContext();
    }

    private EOTreeController _treeController() {
        return (EOTreeController)controllerWithKeyValuePair(SubcontrollersEnumeration, EOTreeController.class, null, null);
    }

    private D2WSAServer _rootMetaObject() {
        return (D2WSAServer)_rootFormController().selectedObject();
    }
    
    private EOEnterpriseObject _selectedMetaObject() {
        // When several objects are selected, only the first is used.
        NSArray selectedMetaObjects = _treeController().selectedObjects();
        if ((selectedMetaObjects != null) && (selectedMetaObjects.count() > 0))
            return (EOEnterpriseObject)selectedMetaObjects.objectAtIndex(0);
        return null;
    }
    
    /**
     * The parent is the element before the last in the first selected path: for [server, service,
     * function] it is the service. A one-element path, the root alone, yields null.
     */
    private EOEnterpriseObject _selectedMetaObjectParent() {
        NSArray selectedMetaObjectPaths = _treeController().selectedObjectPaths();
        if ((selectedMetaObjectPaths != null) && (selectedMetaObjectPaths.count() > 0)) {
            NSArray path = (NSArray)selectedMetaObjectPaths.objectAtIndex(0);
            int pathCount = path.count();
            if (pathCount > 1)
                return (EOEnterpriseObject)path.objectAtIndex(pathCount-2);
        }
        return null;
    }

    /**
     * Empties every inspector form, meaning those with a non-null inspectorEntity, except the root
     * form; a form that already shows nothing is left alone.
     */
    public void clearDetailUserInterface() {
        EOController.Enumeration e = controllerEnumeration(SubcontrollersEnumeration, EOFormController.class);
        while (e.hasMoreElements()) {
            EOFormController controller = (EOFormController)e.nextController();
            if ((controller.valueForKey("inspectorEntity") != null) && (controller != _rootFormController())) {
                if (controller.selectedObject() != null)
                    controller._setObject(null);
            }
        }
    }

    private void _showComponentControllersInSupercontrollers(NSArray componentControllers) {
        if (componentControllers != null) {
            int componentControllersCount = componentControllers.count();
            for (int i = 0; i < componentControllersCount; i++)
                ((EOComponentController)componentControllers.objectAtIndex(i)).showInSupercontroller();
        }
    }

    /**
     * Shows the controllers whose value at controllerKeyPath equals key. With
     * showEmptyIfKeyNotFound, a null key or no match falls back to the controllers keyed by the
     * empty string; without it, a miss shows nothing.
     */
    private void _updateDetailSwitchView(String controllerKeyPath, String key, boolean showEmptyIfKeyNotFound) {
        NSArray componentControllers = null;
        if (key != null)
            componentControllers = controllersWithKeyValuePair(SubcontrollersEnumeration, null, controllerKeyPath, key);
        
        if (showEmptyIfKeyNotFound) {
            // if we couldn't find an inspector with the given key, then use the blank one
            if ((componentControllers == null) || (componentControllers.count() == 0))
                componentControllers = controllersWithKeyValuePair(SubcontrollersEnumeration, null, controllerKeyPath, "");
        }
        _showComponentControllersInSupercontrollers(componentControllers);
    }

    /**
     * Acts only when the detail object is a D2WSAFunction with an operation. The task name picks
     * the argument and return-value inspectors, with blank ones when there is no task. The frozen
     * and default flags, with null read as false, pick the state inspectors by "true" or "false".
     */
    public void updateDetailSwitchViews() {
        if (_detailObject instanceof com.brimemex.d2wsassistant.ui.D2WSAFunction) {
            com.brimemex.d2wsassistant.ui.D2WSAFunction function = (com.brimemex.d2wsassistant.ui.D2WSAFunction)_detailObject;
            D2WSAOperation operation = (D2WSAOperation)function.operation();
            if (operation != null) {
                D2WSATask task = (D2WSATask)operation.task();
                String inspectorKey = task  != null ? task.taskName() : null;
                _updateDetailSwitchView("inspectorTypeArguments", inspectorKey, true);
                _updateDetailSwitchView("inspectorTypeReturnValues", inspectorKey, true);
                _updateDetailSwitchView("inspectorFrozenState", _booleanValue(operation.isFrozen()) ? "true" : "false", false);
                _updateDetailSwitchView("inspectorDefaultState", (_booleanValue(operation.isDefault()) ? "true" : "false"), false);
            }
        }
    }

    /**
     * Does nothing while a dialog runs or when the selection equals _detailObject. Otherwise the
     * inspector is looked up by entity name, or by the empty key when nothing is selected, and
     * made visible. Form inspectors are first given the object and have their switch views
     * refreshed.
     */
    public void updateDetailUserInterface() {
        if (!_runningDialog) {
            EOEnterpriseObject metaObject = _selectedMetaObject();
            if (metaObject != _detailObject) {
                clearDetailUserInterface();
                _detailObject = metaObject;
               
                // pick the inspector controller for the selected object's entity
                String inspectorKey = "";
                if (_detailObject != null)
                    inspectorKey = _detailObject.entityName();
                
                EOComponentController controller = (EOComponentController)controllerWithKeyValuePair(SubcontrollersEnumeration, null, "inspectorEntity", inspectorKey);
                if (controller instanceof EOFormController) {
                    EOFormController formController = (EOFormController)controller;
                    // The object is set only when the form does not already show it, which avoids
                    // resetting a form that is already showing it.
                    if (formController.selectedObject() != _detailObject)
                        formController._setObject(_detailObject);
                    updateDetailSwitchViews();
                }
                controller.makeVisible();
            }
        }
    }

    /**
     * The selection is queued through the delayed callback center instead of being set at once, so
     * code right after this call still sees the old tree selection.
     */
    public void selectMetaObject(EOEnterpriseObject metaObject) {
        NSDelayedCallbackCenter.defaultCenter().performSelector(_setSelectedObjectSelector, _treeController(), metaObject, 700000);
    }
    
    /**
     * Find-or-create: returns the property on the operation's entity whose name equals
     * propertyKeyPath. If none exists, a new D2WSAProperty with that name is inserted and attached
     * to the entity, so later calls with the same path return that object. Returns null for a null
     * path, a null operation or an operation without an entity.
     */
    public EOEnterpriseObject propertyWithKeyPath(D2WSAOperation operation, String propertyKeyPath) {
        if ((propertyKeyPath != null) && (operation != null)) {
            D2WSAEntity entity = operation.entity();
            if (entity != null) {
                // see if there is already an D2WSAProperty object in the EOF graph for this property
                NSArray properties = entity.properties();
                int propertiesCount = properties.count();
                for (int i = 0; i < propertiesCount; i++) {
                    D2WSAProperty property = (D2WSAProperty)properties.objectAtIndex(i);
                    String propertyName = property.name();
                    // The identity test is only a shortcut; equal strings held as different
                    // objects still match through equals.
                    if ((propertyName != null) && ((propertyName == propertyKeyPath) || propertyName.equals(propertyKeyPath)))
                        return property;
                }

                // this property is not in the EOF graph yet, so create a new D2WSAProperty object for it and add it to the parent entity                
                D2WSAProperty property = new D2WSAProperty();
                _editingContext().insertObject(property);
                property.setName(propertyKeyPath);
                entity.addObjectToBothSidesOfRelationshipWithKey(property, "properties");
                return property;
            }
        }
        return null;
    }
}
