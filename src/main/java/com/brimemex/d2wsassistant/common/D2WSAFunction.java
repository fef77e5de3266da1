package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;

/**
 * D2WSAFunction is the join between {@link D2WSAService} and {@link D2WSAOperation} 
 * classes. Use functions to control the operations that are advertised in a service. 
 * 
 * @property	enabled		Controls the operations that are advertised in a service.
 * @property	operation	One end of the join.  The {@link D2WSAOperation} the receiver links to
 * @property	service		One end of the join.  The {@link D2WSAService} the receiver links to.
 *
 * @inverse Service/functions
 * @inverse Operation/functions
 */
public class D2WSAFunction extends EOGenericRecord {
	public D2WSAFunction() {
	}

	/**
	 * Null is possible when unset. D2WSAUtil.booleanValue reads null as false.
	 */
	public Boolean enabled() {
		return (Boolean)storedValueForKey("enabled");
	}

	public void setEnabled(Boolean value) {
		takeStoredValueForKey(value, "enabled");
	}

	public D2WSAOperation operation() {
		return (D2WSAOperation)storedValueForKey("operation");
	}

	/**
	 * Sets only this end. The operation's functions array is not updated here;
	 * D2WSAOperation.addToFunctions does that side.
	 */
	public void setOperation(D2WSAOperation value) {
		takeStoredValueForKey(value, "operation");
	}

	public D2WSAService service() {
		return (D2WSAService)storedValueForKey("service");
	}

	public void setService(D2WSAService value) {
		takeStoredValueForKey(value, "service");
	}
}
