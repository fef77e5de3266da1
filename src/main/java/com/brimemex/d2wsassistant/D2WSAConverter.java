/*
 * Builds a D2WContext from an EOModel and a rule model and uses it in both directions:
 * D2WSABuilder turns rules into meta server objects in an editing context, and D2WSAAnalyzer turns
 * edited meta objects back into a rule model. The operations on a default service combine these
 * steps or edit its functions directly. A shared default instance is created on first request
 * unless one was set beforehand.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.common.D2WSAEntity;
import com.brimemex.d2wsassistant.common.D2WSAFunction;
import com.brimemex.d2wsassistant.common.D2WSAOperation;
import com.brimemex.d2wsassistant.common.D2WSAService;
import com.brimemex.directtoweb.D2WContext;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.webservices.generation._WSRuleModel;

public class D2WSAConverter {

    private static D2WSAConverter _defaultConverter = null;
    
    public static void setDefaultConverter(D2WSAConverter converter) {
        _defaultConverter = converter;
    }

    public static D2WSAConverter defaultConverter() {
        // Created lazily on first call; a converter installed earlier through setDefaultConverter
        // is returned instead.
        if (_defaultConverter == null) {
            setDefaultConverter(new D2WSAConverter());
        }
        return _defaultConverter;
    }

    protected D2WContext context(EOModel eomodel, _WSRuleModel d2wmodel, boolean removeAllWebAssistantRules) {
        D2WContext context = new D2WContext();
        
        // The rules are placed in a new rule model, so removing web assistant rules acts on this
        // copy rather than on d2wmodel.
        _WSRuleModel ruleModel = new _WSRuleModel();
        ruleModel._setRules(d2wmodel._rules());
        if (removeAllWebAssistantRules) {
            ruleModel._removeAllWebAssistantRules();
        }
        context._setModel(ruleModel);

        EOModelGroup modelGroup = new EOModelGroup();
        // A non-null eomodel is renamed to Model in place, which changes the caller's object. A
        // null eomodel leaves the model group empty.
        if (null != eomodel) {
            eomodel.setName("Model");
            modelGroup.addModel(eomodel);
        }
        context.takeValueForKey(modelGroup, "modelGroup");
        return context;
    }

    // Generates the meta server objects
    public EOEnterpriseObject createMetaObjectsInEditingContext(EOModel eomodel, _WSRuleModel d2wmodel, EOEditingContext editingContext) {
        D2WSABuilder builder = new D2WSABuilder(context(eomodel, d2wmodel, false), editingContext);
        builder.buildD2WSA();
        return builder.metaServer();
    }


    // Updates the rule model from the modified meta objects
    public _WSRuleModel d2wModelFromMetaObjects(EOEnterpriseObject root, EOModel eomodel, _WSRuleModel d2wmodel) {
        // The analyzer reads a context with all web assistant rules removed, so the rules rebuilt
        // from the meta objects are not mixed with stale ones.
        D2WSAAnalyzer analyzer = new D2WSAAnalyzer(context(eomodel, d2wmodel, true), root);
        analyzer.analyzeD2WSA();
        return analyzer.model();
    }

    public void refreshDefaultServiceWithNewPublicEntities(D2WSAService service, EOEditingContext editingContext, EOModel eomodel, _WSRuleModel d2wmodel) {

        if (!D2WSAUtil.booleanValue(service.isDefault())) {
            throw new IllegalArgumentException("Service is not default");
        }

        // A round trip: the service's current meta objects are turned back into rules, then meta
        // objects are rebuilt from those rules in editingContext. The returned root is discarded.
        createMetaObjectsInEditingContext(eomodel, d2wModelFromMetaObjects(service.server(), eomodel, d2wmodel), editingContext);

    }


    public void removePublicEntityFromDefaultService(D2WSAEntity entity, D2WSAService service, EOEditingContext editingContext) {
        if (!D2WSAUtil.booleanValue(service.isDefault())) {
            throw new IllegalArgumentException("Service is not default");
        }

        NSArray functions = service.functions();
        // Walks from the end, so removing a function through the relationship does not shift the
        // indexes still to be visited.
        for (int i = D2WSAUtil.count(functions) - 1; i >= 0; i--) {
            D2WSAFunction function = (D2WSAFunction)functions.objectAtIndex(i);
            D2WSAOperation operation = function.operation();
            // Only functions whose operation is a default one and refers to this exact entity
            // instance are removed. Each such operation is also deleted from the editing context.
            if (D2WSAUtil.booleanValue(operation.isDefault()) && (operation.entity() == entity)) {
                service.removeObjectFromBothSidesOfRelationshipWithKey(function, "functions");
                editingContext.deleteObject(operation);
            }
        }
    }

}
