/*
 * Adapts a service-operation link for a tree display. It is a leaf whose title and icon come from
 * its operation. Its enabled flag is defaulted to true on insertion and drives the state text and
 * the enable and disable actions.
 */
package com.brimemex.d2wsassistant.ui;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;

public class D2WSAFunction extends com.brimemex.d2wsassistant.common.D2WSAFunction {
	/**
	 * Passes the change notification to the owning service, which in turn notifies its server.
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
		if (enabled() == null) {
			setEnabled(Boolean.TRUE);
		}
	}

	public Object icon() {
		D2WSAOperation operation = (D2WSAOperation)operation();
		Boolean enabled = enabled();
		// The icons are the static ones shared by all operations; a null flag shows the disabled
		// icon.
		return ((enabled != null) && enabled.equals(Boolean.TRUE)) ? operation.enabledIcon() : operation.disabledIcon();
	}

	public boolean isLeaf() {
		return true;
	}
	
	public NSArray children() {
		return NSArray.EmptyArray;
	}
	
	public String title() {
		com.brimemex.d2wsassistant.common.D2WSAOperation operation = operation();
		if (operation != null) {
			String operationName = operation.operationName();
			com.brimemex.d2wsassistant.common.D2WSATask task = operation.task();
			com.brimemex.d2wsassistant.common.D2WSAEntity entity = operation.entity();
			if (task == null && entity == null) {
				return operationName;
			} else {
				// Example: operation "find" with task "search" and entity "Customer" gives "find
				// (search Customer)"; without a task it gives "find (Customer)", and a null name
				// shows as "?".
				return (operationName != null ? operationName : "?") + " (" + (task != null ? task.taskName() : "") + (task != null && entity != null ? " " : "") + (entity != null ? entity.name() : "") + ")";
			}
		}
		return null;
	}
	
	public EOEnterpriseObject parent() {
		return service();
	}
	

	/**
	 * A null flag counts as disabled.
	 */
	private boolean _enablingState() {
		Boolean enabled = enabled();
		return enabled != null && enabled.booleanValue();
	}
	
	public String state() {
		return _enablingState() ? "enabled" : "disabled";
	}
	
	public void enableFunction() {
		setEnabled(Boolean.TRUE);
	}
	
	public boolean isEnableFunctionPossible() {
		return ! _enablingState();
	}

	public void disableFunction() {
		setEnabled(Boolean.FALSE);
	}
	
	public boolean isDisableFunctionPossible() {
		return _enablingState();
	}

}
