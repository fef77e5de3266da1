// Stand-in for the framework's WORuleSerializationStrategy: builds the enterprise objects of an
// operation's answer with the entity ("entityName") and output keys ("outputPartNames") its rule
// context gives; where the rules give none (e.g. a default operation, whose keys are computed
// from an EO model the context lacks), the record's type and keys stand in; so they do for a related
// record of another entity (a relationship result). Each object is registered under its global ID
// in this strategy's editing context; a record of an object already made adds the values it carries.
package com.brimemex.webservices.generation;

import com.brimemex.directtoweb.D2WContext;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.webservices.support.xml.WOEnterpriseObjectSerializationStrategy;

public class WORuleSerializationStrategy extends WOEnterpriseObjectSerializationStrategy {
    private final D2WContext _context;
    private final EOEditingContext _editingContext = new EOEditingContext();

    public WORuleSerializationStrategy(D2WContext context) {
        _context = context;
    }

    public EOEnterpriseObject objectForRecord(String typeName, EOGlobalID globalID, NSDictionary values) {
        EOEnterpriseObject object = _editingContext.objectForGlobalID(globalID);
        boolean known = object != null;
        String entityName = (String)_context.valueForKey("entityName");
        boolean related = entityName != null && !entityName.equals(typeName);
        NSArray keys = related ? null : (NSArray)_context.valueForKey("outputPartNames");
        if (keys == null || keys.count() == 0) keys = values.allKeys();
        if (!known) object = new EOGenericRecord(typeName);
        for (int i = 0; i < keys.count(); i++) {
            String key = (String)keys.objectAtIndex(i);
            Object value = values.objectForKey(key);
            if (!(value instanceof EOGlobalID && value == globalID) && !(known && value == null)) {
                object.takeStoredValueForKey(value != null ? value : NSKeyValueCoding.NullValue, key);
            }
        }
        if (known) {
            return object;
        } else if (globalID != null) {
            _editingContext.recordObject(object, globalID);
        } else {
            _editingContext.insertObject(object);
        }
        return object;
    }
}
