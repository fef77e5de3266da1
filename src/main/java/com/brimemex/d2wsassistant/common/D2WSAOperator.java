package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;

/**
 * Search operator used by input parameters.
 * 
 */

public class D2WSAOperator extends EOGenericRecord {
	/**
	 * param isDefault indicates that this object represents the default operator.
	 */
	public Boolean isDefault() {
		// Null reads as false through D2WSAUtil.booleanValue. The setter does not clear the flag
		// on other operators, so several can be marked default.
		return (Boolean)storedValueForKey("isDefault");
	}

	public void setIsDefault(Boolean value) {
		takeStoredValueForKey(value, "isDefault");
	}

	/**
	 * param operatorName name of the operator
	 */
	public String operatorName() {
		return (String)storedValueForKey("operatorName");
	}

	public void setOperatorName(String value) {
		takeStoredValueForKey(value, "operatorName");
	}

}
