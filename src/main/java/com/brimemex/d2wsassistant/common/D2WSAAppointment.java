package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;

/*
 * D2WSAAppointment is an EOGenericRecord that joins
 * {@link com.brimemex.d2wsassistant.common.D2WSAEntity D2WSAEntity} and
 * {@link com.brimemex.d2wsassistant.common.D2WSAService D2WSAService}
 * instances.
 * 
 * 
 * @property entity
 *           {@link com.brimemex.d2wsassistant.common.D2WSAEntity D2WSAEntity}
 *           instance the receiver joins
 * @property service
 *           {@link com.brimemex.d2wsassistant.common.D2WSAService
 *           D2WSAService} instance the receiver joins
 * 
 * @inverse entity/appointments
 */
public class D2WSAAppointment extends EOGenericRecord {
	/**
	 * The cast throws ClassCastException if the stored value is not a D2WSAEntity; null passes
	 * through.
	 */
	public D2WSAEntity entity() {
		return (D2WSAEntity)storedValueForKey("entity");
	}

	/**
	 * Sets only this end of the join; no array on the entity or service is changed here.
	 */
	public void setEntity(D2WSAEntity value) {
		takeStoredValueForKey(value, "entity");
	}

	public D2WSAService service() {
		return (D2WSAService)storedValueForKey("service");
	}

	public void setService(D2WSAService value) {
		takeStoredValueForKey(value, "service");
	}
}
