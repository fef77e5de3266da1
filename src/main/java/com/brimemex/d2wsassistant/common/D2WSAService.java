package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * Service class represents a web service that is supported by it's server.
 * If the {@link D2WSAOperation operations} under the service are to be allowed
 * for wsdl generation, set the allowsWSDLGeneration accordingly.
 * 
 * @binding server {@link D2WSAServer server} that manages the receiver.
 * @binding isDefault if multiple services defined then one can be the default
 *          service or none at all.
 */
public class D2WSAService extends EOGenericRecord {
	/**
	 * whether the operations of the service may be used for WSDL generation.
	 * 
	 */
	public Boolean allowsWSDLGeneration() {
		// All Boolean flags on this class read as null when unset. Use D2WSAUtil.booleanValue for
		// a null-as-false reading.
		return (Boolean)storedValueForKey("allowsWSDLGeneration");
	}

	public void setAllowsWSDLGeneration(Boolean value) {
		takeStoredValueForKey(value, "allowsWSDLGeneration");
	}

	/**
	 * whether the service is enabled.
	 */
	public Boolean enabled() {
		return (Boolean)storedValueForKey("enabled");
	}

	public void setEnabled(Boolean value) {
		takeStoredValueForKey(value, "enabled");
	}

	public Boolean isDefault() {
		return (Boolean)storedValueForKey("isDefault");
	}

	/**
	 * The setter does not clear isDefault on other services of the same server, so at most one
	 * default is not enforced here.
	 */
	public void setIsDefault(Boolean value) {
		takeStoredValueForKey(value, "isDefault");
	}

	/**
	 * name of the service
	 */
	public String serviceName() {
		return (String)storedValueForKey("serviceName");
	}

	public void setServiceName(String value) {
		takeStoredValueForKey(value, "serviceName");
	}

	/**
	 * the server the service belongs to
	 */
	public D2WSAServer server() {
		return (D2WSAServer)storedValueForKey("server");
	}

	public void setServer(D2WSAServer value) {
		// Sets only this end. The server's services array is updated only through
		// D2WSAServer.addToServices.
		takeStoredValueForKey(value, "server");
	}

	/**
	 * whether transactions are enabled for the service.
	 */
	public Boolean transactionEnabled() {
		return (Boolean)storedValueForKey("transactionEnabled");
	}

	public void setTransactionEnabled(Boolean value) {
		takeStoredValueForKey(value, "transactionEnabled");
	}

	/**
	 * entities that are to be publicized across service
	 */
	public NSArray publicEntities() {
		return (NSArray)storedValueForKey("publicEntities");
	}

	public void setPublicEntities(NSMutableArray value) {
		takeStoredValueForKey(value, "publicEntities");
	}

	/**
	 * The publicEntities array must be a set NSMutableArray. willChange() comes before the change.
	 * Adding an entity twice stores it twice, since no duplicate check is made.
	 */
	public void addToPublicEntities(D2WSAEntity object) {
		NSMutableArray array = (NSMutableArray)publicEntities();
		willChange();
		array.addObject(object);
	}

	public void removeFromPublicEntities(D2WSAEntity object) {
		NSMutableArray array = (NSMutableArray)publicEntities();
		willChange();
		array.removeObject(object);
	}

	/**
	 * defines the operations that this service is used for
	 */
	public NSArray functions() {
		return (NSArray)storedValueForKey("functions");
	}

	public void setFunctions(NSMutableArray value) {
		takeStoredValueForKey(value, "functions");
	}

	/**
	 * Adds only to this side. The function's service must be set separately with
	 * D2WSAFunction.setService.
	 */
	public void addToFunctions(D2WSAFunction object) {
		NSMutableArray array = (NSMutableArray)functions();
		willChange();
		array.addObject(object);
	}

	public void removeFromFunctions(D2WSAFunction object) {
		NSMutableArray array = (NSMutableArray)functions();
		willChange();
		array.removeObject(object);
	}
}
