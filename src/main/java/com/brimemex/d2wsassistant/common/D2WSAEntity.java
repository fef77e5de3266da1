package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * D2WSAEntity is an {@link com.brimemex.eocontrol.EOGenericRecord
 * EOGenericRecord} that stores the name of an EOEntity and it's related
 * properties.
 * 
 * 
 * @property appointments array of D2WSAAppointments that associate the receiver
 *           to the D2WSAService instances it is related to.
 * @property name EOEntity name
 * @property properties array of {@link D2WSAProperty} instances that refer to
 *           the properties of the EOEntity the receiver represents.
 * 
 * @inverse Appointment/entity
 * @inverse Property/entity
 */
public class D2WSAEntity extends EOGenericRecord {
	public D2WSAEntity() {
	}

	public NSArray appointments() {
		return (NSArray)storedValueForKey("appointments");
	}

	public void setAppointments(NSMutableArray value) {
		takeStoredValueForKey(value, "appointments");
	}

	/**
	 * The stored array must be an NSMutableArray, or the cast fails. If it was never set, the call
	 * throws NullPointerException.
	 */
	public void addToAppointments(D2WSAAppointment object) {
		NSMutableArray array = (NSMutableArray)appointments();
		// willChange() must come before the mutation so the change is recorded against the
		// unchanged state.
		willChange();
		array.addObject(object);
	}

	public void removeFromAppointments(D2WSAAppointment object) {
		NSMutableArray array = (NSMutableArray)appointments();
		willChange();
		// Removing an object that is not in the array leaves it unchanged. The appointment's own
		// entity value is not cleared.
		array.removeObject(object);
	}

	public String name() {
		return (String)storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public NSArray properties() {
		return (NSArray)storedValueForKey("properties");
	}

	public void setProperties(NSMutableArray value) {
		takeStoredValueForKey(value, "properties");
	}

	/**
	 * Adds only to this side. The property's entity is not set by this call.
	 */
	public void addToProperties(D2WSAProperty object) {
		NSMutableArray array = (NSMutableArray)properties();
		willChange();
		array.addObject(object);
	}

	public void removeFromProperties(D2WSAProperty object) {
		NSMutableArray array = (NSMutableArray)properties();
		willChange();
		array.removeObject(object);
	}
}
