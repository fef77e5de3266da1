package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;

/**
 * Abstract parameter class for arguments and results. 
 
 * @property	index		Index of the parameter
 * @property	publicName	Name of the parameter
 * @property	operation	The {@link D2WSAOperation} the parameter belongs to
 * @property	property	Connection to a {@link D2WSAProperty}
 */
public abstract class D2WSAParameter extends EOGenericRecord {
	/**
	 * Any Number subclass or null is accepted, with no range check. Callers needing an int must
	 * convert and handle null.
	 */
	public Number index() {
		return (Number)storedValueForKey("index");
	}

	public void setIndex(Number value) {
		takeStoredValueForKey(value, "index");
	}

	
	public String publicName() {
		return (String)storedValueForKey("publicName");
	}

	public void setPublicName(String value) {
		takeStoredValueForKey(value, "publicName");
	}

	public D2WSAOperation operation() {
		return (D2WSAOperation)storedValueForKey("operation");
	}

	/**
	 * Sets only the parameter side; D2WSAOperation.addToArguments or addToResults updates the
	 * operation's arrays.
	 */
	public void setOperation(D2WSAOperation value) {
		takeStoredValueForKey(value, "operation");
	}

	/**
	 * May be null; nothing here requires a parameter to be tied to a property.
	 */
	public D2WSAProperty property() {
		return (D2WSAProperty)storedValueForKey("property");
	}

	public void setProperty(D2WSAProperty value) {
		takeStoredValueForKey(value, "property");
	}
}
