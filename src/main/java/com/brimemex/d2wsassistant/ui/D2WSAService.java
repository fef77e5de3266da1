/*
 * Presents a service as a tree node under its server, with its functions as children sorted
 * case-insensitively by their operation's name. The sorted list is cached and is cleared by the
 * function and public-entity mutators and by D2WSAOperation.setOperationName. Renaming the service
 * clears the server's service sort in turn. New services default to enabled and to WSDL generation
 * on insertion. The enabled flag, where null counts as disabled, selects the icon, the state text
 * and which of the enable and disable actions is possible.
 */
package com.brimemex.d2wsassistant.ui;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class D2WSAService extends com.brimemex.d2wsassistant.common.D2WSAService {
	/**
	 * This is a key path sort, so a change to any operation's name must reset this order.
	 */
	private static NSArray _functionSortOrdering = new NSArray(new Object[] { new EOSortOrdering("operation.operationName", EOSortOrdering.CompareCaseInsensitiveAscending) });
	
	/**
	 * Forwards the change notification to the owning server.
	 */
	public void willChange() {
		super.willChange();
		EOEnterpriseObject parent = parent();
		if (parent != null) {
			parent.willChange();
		}
	}

	public void awakeFromInsertion(EOEditingContext editingContext) {
		super.awakeFromInsertion(editingContext);
		// Only null flags are defaulted, so values already set are kept.
		if (enabled() == null) {
			setEnabled(Boolean.TRUE);
		}
		if (allowsWSDLGeneration() == null) {
			setAllowsWSDLGeneration(Boolean.TRUE);
		}
	}

	/**
	 * Cached sorted functions; null means rebuild on the next request.
	 */
	private NSArray _sortedFunctions = null;
	
	public NSArray sortedFunctions() {
		if (_sortedFunctions == null) {
			_sortedFunctions = EOSortOrdering.sortedArrayUsingKeyOrderArray(functions(), _functionSortOrdering);
		}
		return _sortedFunctions;
	}
	
	public void resetFunctionSorting() {
		_sortedFunctions = null;
	}

	public void setFunctions(NSMutableArray value) {
		super.setFunctions(value);
		resetFunctionSorting();
	}
	
	public void addToFunctions(D2WSAFunction object) {
		super.addToFunctions(object);
		resetFunctionSorting();
	}
	
	public void removeFromFunctions(D2WSAFunction object) {
		super.removeFromFunctions(object);
		resetFunctionSorting();
	}
	
	/**
	 * Changing the public entities also invalidates the function order.
	 */
	public void setPublicEntities(NSMutableArray value) {
		super.setPublicEntities(value);
		resetFunctionSorting();
	}
	
	public void addToPublicEntities(D2WSAEntity object) {
		super.addToPublicEntities(object);
		resetFunctionSorting();
	}
	
	public void removeFromPublicEntities(D2WSAEntity object) {
		super.removeFromPublicEntities(object);
		resetFunctionSorting();
	}
	
	public void setServiceName(String value) {
		super.setServiceName(value);
		// The server orders services by name, so its cached order must be cleared.
		com.brimemex.d2wsassistant.common.D2WSAServer server = server();
		if (server != null) {
			((D2WSAServer)server).resetServiceSorting();
		}
	}

	public NSArray operations() {
		// Gives one operation per function, in functions() order, not sorted.
		return (NSArray)functions().valueForKey("operation");
	}

	public boolean isLeaf() {
		return false;
	}
	
	public NSArray children() {
		return sortedFunctions();
	}
	
	/**
	 * Icons are shared by every service; they are set through the static setters and read through
	 * the instance getters.
	 */
	private static Object _disabledIcon = null;
	private static Object _enabledIcon = null;
	
	public Object enabledIcon() {
		return _enabledIcon;
	}
	
	public static void setEnabledIcon(Object enabledIcon) {
		_enabledIcon = enabledIcon;
	}
	
	public Object disabledIcon() {
		return _disabledIcon;
	}
	
	public static void setDisabledIcon(Object disabledIcon) {
		_disabledIcon = disabledIcon;
	}
	
	public Object icon() {
		return _enablingState() ? enabledIcon() : disabledIcon();
	}
	
	public String title() {
		String serviceName = serviceName();
		return (serviceName != null) ? serviceName : "?";
	}
	
	public EOEnterpriseObject parent() {
		return server();
	}

	private boolean _enablingState() {
		Boolean enabled = enabled();
		return enabled != null && enabled.booleanValue();
	}
	
	public String state() {
		// Example: a service that is enabled, allows transactions and WSDL generation, and is
		// marked default gives "enabled, allows transactions, allows WSDL generation [DEFAULT]";
		// null flags add nothing.
		String text = _enablingState() ? "enabled" : "disabled";
		Boolean transactionEnabled = transactionEnabled();
		if (transactionEnabled != null && transactionEnabled.booleanValue()) {
			text += ", allows transactions";
		}
		Boolean allowsWSDLGeneration = allowsWSDLGeneration();
		if (allowsWSDLGeneration != null && allowsWSDLGeneration.booleanValue()) {
			text += ", allows WSDL generation";
		}
		Boolean isDefault = isDefault();
		if (isDefault != null && isDefault.booleanValue()) {
			text += " [DEFAULT]";
		}
		return text;
	}

	public boolean isCustom() {
		Boolean flag = isDefault();
		// A missing default flag counts as custom.
		return flag == null || flag.equals(Boolean.FALSE);
	}
	
	public void enableService() {
		setEnabled(Boolean.TRUE);
	}
	
	/**
	 * Only one of the enable and disable actions is possible at a time, because both read the same
	 * flag.
	 */
	public boolean isEnableServicePossible() {
		return ! _enablingState();
	}

	public void disableService() {
		setEnabled(Boolean.FALSE);
	}
	
	public boolean isDisableServicePossible() {
		return _enablingState();
	}
	
	/**
	 * Lists entity names in publicEntities() order, unsorted.
	 */
	public NSArray publicEntityNames() {
		NSArray publicEntities = publicEntities();
		int publicEntitiesCount = (publicEntities == null) ? 0 : publicEntities.count();
		NSMutableArray publicEntityNames = new NSMutableArray(publicEntitiesCount);
		for (int i = 0; i < publicEntitiesCount; i ++) {
			com.brimemex.d2wsassistant.common.D2WSAEntity publicEntity = (com.brimemex.d2wsassistant.common.D2WSAEntity)publicEntities.objectAtIndex(i);
			publicEntityNames.addObject(publicEntity.name());
		}
		return publicEntityNames;
	}
	
	public NSArray operationNames() {
		NSArray operations = operations();
		int operationsCount = (operations == null) ? 0 : operations.count();
		NSMutableArray operationNames = new NSMutableArray(operationsCount);
		for (int i = 0; i < operationsCount; i ++) {
			com.brimemex.d2wsassistant.common.D2WSAOperation operation = (com.brimemex.d2wsassistant.common.D2WSAOperation)operations.objectAtIndex(i);
			Boolean isDefault = operation.isDefault();
			// Default operations are left out; a null flag counts as non-default.
			if (isDefault == null || ! isDefault.booleanValue()) {
				operationNames.addObject(operation.operationName());
			}
		}
		
		return operationNames;
	}
}
