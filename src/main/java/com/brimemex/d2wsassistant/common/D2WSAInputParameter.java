package com.brimemex.d2wsassistant.common;

/**
 * Input parameter (argument) of an {@link D2WSAOperation operation}.
 * 
 * @property	searchOperator	{@link D2WSAOperator} used for search, if any.
 * 
 */
public class D2WSAInputParameter extends D2WSAParameter {
	/**
	 * param searchOperator D2WSAOperator instance used for search, if search is not
	 * to be performed, leave as null
	 */
	public D2WSAOperator searchOperator() {
		// Only input parameters carry this key; D2WSAOutputParameter adds nothing to
		// D2WSAParameter.
		return (D2WSAOperator)storedValueForKey("searchOperator");
	}

	public void setSearchOperator(D2WSAOperator value) {
		takeStoredValueForKey(value, "searchOperator");
	}
}
