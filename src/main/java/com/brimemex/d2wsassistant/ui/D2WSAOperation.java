/*
 * Wraps an operation for the UI and keeps its links to services as function objects. Services are
 * derived from the functions, and adding or removing a service creates or deletes the linking
 * function. Changes notify every linked function, and renaming resets each service's function
 * sort, which orders by operation name. The static icons, shared by all operations, are read by
 * D2WSAFunction.icon, and argumentKeys and resultKeys list parameter names in index order.
 */
package com.brimemex.d2wsassistant.ui;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class D2WSAOperation extends com.brimemex.d2wsassistant.common.D2WSAOperation {
	/**
	 * Set for the whole class through the static setters; null until then.
	 */
	protected static Object _enabledIcon = null;
	protected static Object _disabledIcon = null;
	
	/**
	 * Notifies each function that references this operation, so that their parents see the change
	 * too.
	 */
	public void willChange() {
		super.willChange();
		NSArray parents = functions();
		if (parents != null) {
			int count = parents.count();
			for (int i = 0; i < count; i ++) {
				((EOEnterpriseObject) parents.objectAtIndex(i)).willChange();
			}
		
		}
	}
	
	/**
	 * Services sort their functions by operation name, so each service's cached order must be
	 * cleared.
	 */
	public void setOperationName(String value) {
		super.setOperationName(value);
		NSArray services = services();
		for (int i = 0, count = services.count(); i < count; i ++) {
			D2WSAService service = (D2WSAService)services.objectAtIndex(i);
			service.resetFunctionSorting();
		}
	}
	
	public static void setEnabledIcon(Object icon) {
		_enabledIcon = icon;
	}
	
	public static Object enabledIcon() {
		return _enabledIcon;
	}
	
	public static void setDisabledIcon(Object icon) {
		_disabledIcon = icon;
	}
	
	public static Object disabledIcon() {
		return _disabledIcon;
	}

	public NSArray services() {
		// Key-value lookup on the array collects each function's service, one entry per function.
		return (NSArray)functions().valueForKey("service");
	}
	
	public void setServices(NSMutableArray value) {
		// Ignored: the services are derived from the functions.
	}

	/**
	 * Does nothing if a function already links this service. Otherwise it inserts a new function,
	 * which defaults to enabled on insertion, and attaches it to both this operation and the
	 * service.
	 */
	public void addToServices(D2WSAService object) {
		NSArray services = services();
		if (services != null && services.containsObject(object)) return;
		D2WSAFunction function = new D2WSAFunction();
		editingContext().insertObject(function);
		/* Establish the relationship */
		addObjectToBothSidesOfRelationshipWithKey(function, "functions");
		object.addObjectToBothSidesOfRelationshipWithKey(function, "functions");
	}

	/**
	 * Deletes only the first function that links to the given service; a service that is not
	 * linked is ignored.
	 */
	public void removeFromServices(D2WSAService object) {
		NSArray functions = functions();
		int count = functions.count();
		for (int i = 0; i < count; i ++) {
			com.brimemex.d2wsassistant.common.D2WSAFunction function = (com.brimemex.d2wsassistant.common.D2WSAFunction)functions.objectAtIndex(i);
			if (function.service() == object) {
				removeObjectFromBothSidesOfRelationshipWithKey(function, "functions");
				object.removeObjectFromBothSidesOfRelationshipWithKey(function, "functions");
				editingContext().deleteObject(function);
				break;
			}
		}
	}

	public boolean isCustom() {
		Boolean flag = isDefault();
		// A missing default flag counts as custom.
		return flag == null || flag.equals(Boolean.FALSE);
	}
	
	/**
	 * Subclasses can override this to change the order used by argumentKeys and resultKeys.
	 */
	protected NSArray parameterSortOrderings() {
		return new NSArray(new Object[] { new EOSortOrdering("index", EOSortOrdering.CompareAscending)});
	}
	
	/**
	 * Uses the stored public name, else the property name, else null.
	 */
	protected String displayPublicName(com.brimemex.d2wsassistant.common.D2WSAParameter parameter) {
		String publicName = parameter.publicName();
		if (publicName != null) return publicName;
		com.brimemex.d2wsassistant.common.D2WSAProperty property = parameter.property();
		return (property == null) ? null : property.name();
	}
	
	public NSArray argumentKeys() {
		NSArray parameters = EOSortOrdering.sortedArrayUsingKeyOrderArray(arguments(), parameterSortOrderings());
		int parametersCount = (parameters == null) ? 0 : parameters.count();
		NSMutableArray parameterKeys = new NSMutableArray(parametersCount);
		for (int i = 0; i < parametersCount; i ++) {
			com.brimemex.d2wsassistant.common.D2WSAInputParameter parameter = (com.brimemex.d2wsassistant.common.D2WSAInputParameter)parameters.objectAtIndex(i);
			parameterKeys.addObject(displayPublicName(parameter));
		}
		return parameterKeys;
	}
	
	public NSArray resultKeys() {
		NSArray parameters = EOSortOrdering.sortedArrayUsingKeyOrderArray(results(), parameterSortOrderings());
		int parametersCount = (parameters == null) ? 0 : parameters.count();
		NSMutableArray parameterKeys = new NSMutableArray(parametersCount);
		for (int i = 0; i < parametersCount; i ++) {
			com.brimemex.d2wsassistant.common.D2WSAOutputParameter parameter = (com.brimemex.d2wsassistant.common.D2WSAOutputParameter)parameters.objectAtIndex(i);
			parameterKeys.addObject(displayPublicName(parameter));
		}
		return parameterKeys;
	}

}
