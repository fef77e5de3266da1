// Stand-in for the framework's WOEnterpriseObjectSerializationStrategy: turns a record decoded
// from a SOAP answer into an enterprise object. Strategies are registered per service and
// operation ("*" matches any service); the web service client asks for the one of the operation
// it calls.
package com.brimemex.webservices.support.xml;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.foundation.NSDictionary;

import java.util.HashMap;
import java.util.Map;

public abstract class WOEnterpriseObjectSerializationStrategy {
    private static final Map<String, WOEnterpriseObjectSerializationStrategy> _strategies = new HashMap<>();

    public static synchronized void setStrategyForService(WOEnterpriseObjectSerializationStrategy strategy, String serviceName, String operationName) {
        _strategies.put(serviceName + "/" + operationName, strategy);
    }

    /** The strategy registered for this service and operation, else for "*" and it, else null. */
    public static synchronized WOEnterpriseObjectSerializationStrategy strategyForService(String serviceName, String operationName) {
        WOEnterpriseObjectSerializationStrategy strategy = _strategies.get(serviceName + "/" + operationName);
        return strategy != null ? strategy : _strategies.get("*/" + operationName);
    }

    /**
     * Builds the enterprise object for a record of the given type (its entity name in the
     * answer), global ID and values, registered under that ID in an editing context.
     */
    public abstract EOEnterpriseObject objectForRecord(String typeName, EOGlobalID globalID, NSDictionary values);
}
