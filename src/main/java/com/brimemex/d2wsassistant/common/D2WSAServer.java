package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * D2WSAServer class represents the server that hosts the web services. 
 * The serverUrl string specifies the location of the server.
 * 
 * @property	serverUrl	Location of the server.
 * @property	services	Services belonging to the server.
 * @property	unspecifiedArgumentKey	Key used for unspecified arguments.
 * 
 */
public class D2WSAServer extends EOGenericRecord {
	public String serverUrl() {
		return (String)storedValueForKey("serverUrl");
	}

	public void setServerUrl(String value) {
		takeStoredValueForKey(value, "serverUrl");
	}

	/**
	 * Stored as given, with no check. D2WSAUtil.isEmpty treats null and "" the same.
	 */
	public String unspecifiedArgumentKey() {
		return (String)storedValueForKey("unspecifiedArgumentKey");
	}

	public void setUnspecifiedArgumentKey(String value) {
		takeStoredValueForKey(value, "unspecifiedArgumentKey");
	}

	public NSArray services() {
		return (NSArray)storedValueForKey("services");
	}

	public void setServices(NSMutableArray value) {
		takeStoredValueForKey(value, "services");
	}

	/**
	 * The services array must already be a set NSMutableArray. willChange() precedes the mutation.
	 * The service's server value is not set here.
	 */
	public void addToServices(D2WSAService object) {
		NSMutableArray array = (NSMutableArray)services();
		willChange();
		array.addObject(object);
	}

	public void removeFromServices(D2WSAService object) {
		NSMutableArray array = (NSMutableArray)services();
		willChange();
		// An absent service leaves the array unchanged.
		array.removeObject(object);
	}
}
