package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;

/*
 * Task class represents a D2W task and is used to associate the operation of an entity to a
 * particular task.
 * 
 * @property	taskName	name of a task in the D2WModel.
 */
public class D2WSATask extends EOGenericRecord {
	/**
	 * Name as in the D2WModel.
	 */
	public String taskName() {
		// Null when unset; D2WSAUtil.isEmpty treats null and an empty name alike.
		return (String)storedValueForKey("taskName");
	}

	public void setTaskName(String value) {
		takeStoredValueForKey(value, "taskName");
	}
}
