package com.brimemex.d2wsassistant.common;

import com.brimemex.eocontrol.EOGenericRecord;

/**
 * <p>
 * D2WSAProperty class is a model that represents
 * {@link com.brimemex.eoaccess.EOAttribute EOAttribute} and
 * {@link com.brimemex.eoaccess.EORelationship EORelationship} instances in
 * an {@link com.brimemex.eoaccess.EOEntity EOEntity}
 * </p>
 * 
 * 
 * @property isAdjunct indicates that the property is an adjunct property
 * @property name EO property name
 * @property destinationEntity if the property is a relationship, then the
 *           destination entity
 * @property entity the {@link D2WSAEntity} the receiver belongs to
 * 
 * @inverse Entity/properties
 */
public class D2WSAProperty extends EOGenericRecord {
	public D2WSAProperty() {
	}

	/**
	 * Null when unset; D2WSAUtil.booleanValue treats it as false.
	 */
	public Boolean isAdjunct() {
		return (Boolean)storedValueForKey("isAdjunct");
	}

	public void setIsAdjunct(Boolean value) {
		takeStoredValueForKey(value, "isAdjunct");
	}

	public String name() {
		return (String)storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	/**
	 * Both this and entity hold D2WSAEntity records. Nothing prevents them being the same record.
	 */
	public D2WSAEntity destinationEntity() {
		return (D2WSAEntity)storedValueForKey("destinationEntity");
	}

	public void setDestinationEntity(D2WSAEntity value) {
		takeStoredValueForKey(value, "destinationEntity");
	}

	public D2WSAEntity entity() {
		return (D2WSAEntity)storedValueForKey("entity");
	}

	/**
	 * Sets only this side. The entity's properties array is changed only through
	 * D2WSAEntity.addToProperties.
	 */
	public void setEntity(D2WSAEntity value) {
		takeStoredValueForKey(value, "entity");
	}
}
