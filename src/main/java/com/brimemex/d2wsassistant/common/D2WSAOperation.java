package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * D2WSAOperation class is the core of the datamodel, it contains the
 * information that describes a web service operation.
 * 
 * @property className unqualified classname that will be registered for the
 *           operation.
 * @property isDefault indicates the default operation for an entity
 * @property isFrozen indicates that the operation is not editable
 * @property operationName name of the operation
 * @property returnsSOAPStruct whether the operation returns a SOAPStruct
 * @property entity entity that the operation is created for
 * @property task task associated with the operation
 * @property arguments input arguments for the operation
 * @property results output arguments for the operation
 * @property functions receiver's joins to functions
 * 
 * @inverse arguments/operation
 * @inverse results/operation
 * @inverse functions/operation
 */
public class D2WSAOperation extends EOGenericRecord {
	public String className() {
		return (String)storedValueForKey("className");
	}

	public void setClassName(String value) {
		takeStoredValueForKey(value, "className");
	}

	/**
	 * The flags are Boolean objects and read as null when unset. D2WSAUtil.booleanValue treats
	 * null as false.
	 */
	public Boolean isDefault() {
		return (Boolean)storedValueForKey("isDefault");
	}

	public void setIsDefault(Boolean value) {
		takeStoredValueForKey(value, "isDefault");
	}

	public Boolean isFrozen() {
		return (Boolean)storedValueForKey("isFrozen");
	}

	public void setIsFrozen(Boolean value) {
		takeStoredValueForKey(value, "isFrozen");
	}

	public String operationName() {
		return (String)storedValueForKey("operationName");
	}

	public void setOperationName(String value) {
		takeStoredValueForKey(value, "operationName");
	}

	public Boolean returnsSOAPStruct() {
		return (Boolean)storedValueForKey("returnsSOAPStruct");
	}

	public void setReturnsSOAPStruct(Boolean value) {
		takeStoredValueForKey(value, "returnsSOAPStruct");
	}

	public D2WSAEntity entity() {
		return (D2WSAEntity)storedValueForKey("entity");
	}

	/**
	 * Sets only this side; the entity holds no array of operations here.
	 */
	public void setEntity(D2WSAEntity value) {
		takeStoredValueForKey(value, "entity");
	}

	public D2WSATask task() {
		return (D2WSATask)storedValueForKey("task");
	}

	public void setTask(D2WSATask value) {
		takeStoredValueForKey(value, "task");
	}

	public NSArray arguments() {
		return (NSArray)storedValueForKey("arguments");
	}

	public void setArguments(NSMutableArray value) {
		takeStoredValueForKey(value, "arguments");
	}

	/**
	 * Same rule as the other to-many adders: the array must be mutable and already set, and
	 * willChange() runs first. The argument's operation is not set here.
	 */
	public void addToArguments(D2WSAInputParameter object) {
		NSMutableArray array = (NSMutableArray)arguments();
		willChange();
		array.addObject(object);
	}

	public void removeFromArguments(D2WSAInputParameter object) {
		NSMutableArray array = (NSMutableArray)arguments();
		willChange();
		array.removeObject(object);
	}

	public NSArray results() {
		return (NSArray)storedValueForKey("results");
	}

	public void setResults(NSMutableArray value) {
		takeStoredValueForKey(value, "results");
	}

	/**
	 * Adds only to results. The parameter's operation and index are left as they are.
	 */
	public void addToResults(D2WSAOutputParameter object) {
		NSMutableArray array = (NSMutableArray)results();
		willChange();
		array.addObject(object);
	}

	public void removeFromResults(D2WSAOutputParameter object) {
		NSMutableArray array = (NSMutableArray)results();
		willChange();
		array.removeObject(object);
	}

	public NSArray functions() {
		return (NSArray)storedValueForKey("functions");
	}

	public void setFunctions(NSMutableArray value) {
		takeStoredValueForKey(value, "functions");
	}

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

	/**
	 * Arguments come first, then results. For example, 2 arguments and 1 result give 3 entries,
	 * arguments at positions 0 and 1.
	 */
	protected NSArray parameters() {
		NSArray inputParameters = arguments();
		NSArray outputParameters = results();
		// With no arguments, the results array itself is returned, possibly null. Otherwise a
		// combined array is built and the arguments array is not changed.
		return (null == inputParameters) ? outputParameters : inputParameters.arrayByAddingObjectsFromArray(outputParameters);
	}
}
