/*
 * Fetches model data from a running server application over a direct-action channel and caches the
 * results on this connection. contactServer is the single transport path: every load, push, revert
 * and freeze call goes through it with a question name and an optional serializable parameter. The
 * load methods turn the server's array answers into an EOModel or a rule model and replace the
 * cached copy only once that step has finished. The push method also replaces the cached rule
 * model, but only when the server answers true.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.webservices.generation._WSDirectAction;
import com.brimemex.webservices.generation._WSRuleModel;

import java.io.Serializable;

public class D2WSAConnection {

    /**
     * Sent with every request as the target direct-action class, so the server handles questions
     * through _WSDirectAction.
     */
    private static final String _DirectActionClassName = _WSDirectAction.class.getName();
    
    private EOModel _eomodel = null;
    private _WSRuleModel _d2wmodel = null;
    /**
     * Created once and reused; contactServer reconfigures it with the URL on each call, so
     * different calls may target different applications.
     */
    private D2WSADirectActionChannel _channel = new D2WSADirectActionChannel();

    /**
     * Clears both cached models; the channel and its settings are kept.
     */
    public void reset() {
        _eomodel = null;
        _d2wmodel = null;
    }

    public EOModel eomodel() {
        return _eomodel;
    }
    public _WSRuleModel d2wmodel() {
        return _d2wmodel;
    }

    /**
     * Any exception from the channel is caught here and logged only when critical debug logging is
     * on for that group, and the method then returns null. Callers therefore cannot tell a failure
     * apart from a null answer, and they treat any unexpected type as failure.
     */
    public Object contactServer(String applicationURL, String question, Serializable parameter) {
        boolean testing = false;
        Object answer = null;
        try {
            if (testing) System.out.println("D2WSAConnection.contactServer: " + applicationURL + " question: " + question);
    
            _channel.initConnectionSetting(applicationURL, _DirectActionClassName);

            answer = _channel.responseToMessage(question, parameter);
            if (testing) System.out.println("answer: " + ((answer == null) ? "null" : answer.getClass().getName()));
        } catch (Exception e) {
            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 8192L)) {
                NSLog.debug.appendln("Exception in contactServer: " + e.getMessage());
                NSLog.debug.appendln(e);
            }
        }
        return answer;
    }

    public void loadEOModelWithURL(String applicationURL) {
        Object answer = contactServer(applicationURL, "loadEOModel", null);
        // The server signals a disabled assistant by returning an IllegalStateException object as
        // the answer rather than throwing one. A null answer from a swallowed exception falls
        // through to the second branch.
        if (answer instanceof IllegalStateException) {
            throw new IllegalStateException("The server application was started without rapid turnaround " + " active or with the Assistant explicitly disabled");
        } else if (! (answer instanceof NSArray)) {
            throw new IllegalStateException("Response from server invalid (or no response at all)");
        }
        // Each element must be a dictionary with name and attributes entries. A missing array or a
        // missing allowsNull Boolean causes a NullPointerException partway through, and the cached
        // model is left unchanged.
        NSArray entities = (NSArray)answer;
        EOModel model = new EOModel();
        int entityCnt = entities.count();
        for (int i = 0; i < entityCnt; i++) {
            NSDictionary entityInfo = (NSDictionary)entities.objectAtIndex(i);
            EOEntity entity = new EOEntity();
            entity.setName((String)entityInfo.objectForKey("name"));
            NSArray attributeInfos = (NSArray)entityInfo.objectForKey("attributes");
            int attCnt = attributeInfos.count();
            for (int attIx = 0; attIx < attCnt; attIx++) {
                NSDictionary attInfo = (NSDictionary)attributeInfos.objectAtIndex(attIx);
                EOAttribute attribute = new EOAttribute();
                attribute.setName((String)attInfo.objectForKey("name"));
                attribute.setClassName((String)attInfo.objectForKey("className"));
                attribute.setAllowsNull(((Boolean)attInfo.objectForKey("allowsNull")).booleanValue());
                attribute.setValueType((String)attInfo.objectForKey("valueType"));
                entity.addAttribute(attribute);
            }
            model.addEntity(entity);
        }
        // Second pass: every entity and its attributes are already in the model, so relationships
        // can name any entity as destination, and class properties and primary keys can resolve
        // attributes by name.
        for (int i = 0; i < entityCnt; i++) {
            NSDictionary entityInfo = (NSDictionary)entities.objectAtIndex(i);
            EOEntity entity = model.entityNamed((String)entityInfo.objectForKey("name"));

            NSArray relationshipInfos = (NSArray)entityInfo.objectForKey("relationships");
            NSArray fetchSpecInfos = (NSArray)entityInfo.objectForKey("fetchSepcifications");
            int relCnt = relationshipInfos.count();
            for (int relIx = 0; relIx < relCnt; relIx++) {
                NSDictionary relInfo = (NSDictionary)relationshipInfos.objectAtIndex(relIx);

                String name = (String)relInfo.objectForKey("name");
                String destination = (String)relInfo.objectForKey("destination");

                NSMutableDictionary plist = new NSMutableDictionary();
                plist.setObjectForKey(name, "name");
                plist.setObjectForKey(destination, "destination");
                // The relationship is built from a property list holding only name and
                // destination; the mandatory and to-many flags are set afterwards from the Boolean
                // entries.
                EORelationship relationship = new EORelationship(plist, entity);
                relationship.setIsMandatory(((Boolean)relInfo.objectForKey("isMandatory")).booleanValue());
                relationship.setToMany(((Boolean)relInfo.objectForKey("isToMany")).booleanValue());
                entity.addRelationship(relationship);
            }
            
            int fsCount = fetchSpecInfos.count();
            for (int fsIndex = 0; fsIndex < fsCount; fsIndex++) {
                NSDictionary fsInfo = (NSDictionary)fetchSpecInfos.objectAtIndex(fsIndex);
                String name = (String)fsInfo.objectForKey("name");
                // The specification object is read from the same dictionary under the key equal to
                // its own name.
                EOFetchSpecification fetchSpec = (EOFetchSpecification)fsInfo.objectForKey(name);
                entity.addFetchSpecification(fetchSpec, name);
            }

            NSArray classPropertyNames = (NSArray)entityInfo.objectForKey("classPropertyNames");
            int cpCnt = classPropertyNames.count();
            NSMutableArray classProperties = new NSMutableArray(cpCnt);
            // Each name is looked up first as an attribute, then as a relationship; names matching
            // neither are dropped. For example, names [title, owner, zzz] where title is an
            // attribute and owner a relationship give [titleAttr, ownerRel].
            for (int cpIx = 0; cpIx < cpCnt; cpIx++) {
                String name = (String)classPropertyNames.objectAtIndex(cpIx);
                EOAttribute att = entity.attributeNamed(name);
                if (att != null) {
                    classProperties.addObject(att);
                } else {
                    EORelationship rel = entity.relationshipNamed(name);
                    if (rel != null) {
                        classProperties.addObject(rel);
                    }
                }
            }
            entity.setClassProperties(classProperties);
            NSArray pkAttributeNames = (NSArray)entityInfo.objectForKey("pkAttributeNames");
            int pkCnt = pkAttributeNames.count();
            NSMutableArray pkAttributes = new NSMutableArray(pkCnt);
            // Primary key names that match no attribute of this entity are skipped without error.
            for (int pkIx = 0; pkIx < pkCnt; pkIx++) {
                String name = (String)pkAttributeNames.objectAtIndex(pkIx);
                EOAttribute att = entity.attributeNamed(name);
                if (att != null) {
                    pkAttributes.addObject(att);
                }
            }
            entity.setPrimaryKeyAttributes(pkAttributes);
        }
        // Assigned only after every entity has been fully built.
        _eomodel = model;
    }

    public void loadD2WModelWithURL(String applicationURL) {
        // An existing cached rule model is reused and its rules are replaced; a new one is created
        // only on the first load.
        _WSRuleModel d2wmodel = _d2wmodel;
        if (d2wmodel == null) {
            d2wmodel = new _WSRuleModel();
        }

        Object answer = contactServer(applicationURL, "loadD2WModel", null);
        if (answer instanceof IllegalStateException) {
            throw new IllegalStateException("The server application was started without rapid turnaround " + " active or with the Assistant explicitly disabled");
        } else if (! (answer instanceof NSArray)) {
            throw new IllegalStateException("Response from server invalid (or no response at all)");
        }
        NSArray rules = (NSArray)answer;
        // Reached only with a valid array answer, so a rejected answer leaves the cached model
        // untouched. On the first load it stays null.
        d2wmodel._setRules(rules);
        
        _d2wmodel = d2wmodel;
    }

    public boolean revertD2WModelWithURL(String applicationURL) {
        Object answer = contactServer(applicationURL, "revertD2WModel", null);
        // Null, or any answer that is not a Boolean, counts as false. The cached models are not
        // touched; reload to see the reverted rules.
        return (answer instanceof Boolean) ? ((Boolean)answer).booleanValue() : false;
    }

    public boolean pushD2WModelWithURL(String applicationURL, _WSRuleModel d2wmodel, boolean save) {
        // save selects the server question; both send the same rules taken from
        // _webAssistantRulesForSave.
        String actionName = save ? "saveD2WModel" : "pushD2WModel";
        Object answer = contactServer(applicationURL, actionName, d2wmodel._webAssistantRulesForSave());
        boolean success = (answer instanceof Boolean) ? ((Boolean)answer).booleanValue() : false;
        // The cache adopts the pushed model only when the server confirms with true.
        if (success) {
            _d2wmodel = d2wmodel;
        }
        return success;
    }

    public boolean freezeOperationWithURL(String applicationURL, String operationName, String className) {
        // The server receives the operation and class names under the keys operationName and
        // className.
        NSMutableDictionary parameters = new NSMutableDictionary(new Object[] {operationName, className}, new String[] {"operationName", "className"});
        Object answer = contactServer(applicationURL, "freezeOperation", parameters);
        return (answer instanceof Boolean) ? ((Boolean)answer).booleanValue() : false;
    }

}
