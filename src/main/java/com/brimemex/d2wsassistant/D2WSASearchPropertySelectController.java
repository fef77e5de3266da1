/*
 * Specialises property selection for search operations. When the connection is made, it scans the
 * D2WSAOperator objects in the default editing context and caches the first one marked as default.
 * It drops that cache when the connection breaks. After every add, each input parameter in the
 * detail display group that has no search operator is given the cached default.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.common.D2WSAInputParameter;
import com.brimemex.d2wsassistant.common.D2WSAOperator;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eointerface.EODisplayGroup;
import com.brimemex.foundation.NSArray;

public class D2WSASearchPropertySelectController extends D2WSAPropertySelectController {
	
	private D2WSAOperator _defaultSearchOperator = null;

	public D2WSASearchPropertySelectController() {
		super();
	}

	public D2WSASearchPropertySelectController(EOXMLUnarchiver xmlUnarchiver) {
		super(xmlUnarchiver);
	}

	protected void connectionWasEstablished() {
		super.connectionWasEstablished();
		NSArray operators = _objectsInEditingContextWithEntityName(_defaultEditingContext(), "D2WSAOperator");
		int operatorCount = operators.count();
		for (int i = 0; i < operatorCount; i++) {
			D2WSAOperator operator = (D2WSAOperator)operators.objectAtIndex(i);
			Boolean isDefault = operator.isDefault();
			// A null flag counts as not default; if no operator qualifies, the cached default
			// stays null.
			if (isDefault != null && isDefault.equals(Boolean.TRUE)) {
				_defaultSearchOperator = operator;
				break;
			}
		}
	}

	protected void connectionWasBroken() {
		super.connectionWasBroken();
		_defaultSearchOperator = null;
	}
	
	/**
	 * Scans every object in the detail group, not only the ones just added, so older parameters
	 * without an operator are filled in as well.
	 */
	protected void _addWithObjects(NSArray inputParameters) {
		super._addWithObjects(inputParameters);
		EODisplayGroup displayGroup = detailDisplayGroup();
		if (displayGroup != null) {
			NSArray createdInputParameters = displayGroup.allObjects();
			int createdInputParameterCount = createdInputParameters.count();
			for (int i = 0; i < createdInputParameterCount; i++) {
				D2WSAInputParameter createdInputParameter = (D2WSAInputParameter)createdInputParameters.objectAtIndex(i);
				if (createdInputParameter.searchOperator() == null) {
					createdInputParameter.setSearchOperator(_defaultSearchOperator);
				}
			}
		}
	}

}
