/*
 * Builds sorted, cached lists of an entity's properties for a tree display. children keeps all
 * properties except dotted key paths that resolve through relationships, and simpleChildren keeps
 * only plain names. Both lists are sorted case-insensitively by name and cached until a property
 * mutator calls resetPropertySorting. Path resolution reads the destination entities'
 * simpleChildren, which fills their caches.
 */
package com.brimemex.d2wsassistant.ui;

import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class D2WSAEntity extends com.brimemex.d2wsassistant.common.D2WSAEntity {
	private static NSArray _propertySortOrdering = new NSArray(new Object[] { new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending) });
	
	/**
	 * Matches each dot-separated component against the current property list, then moves to the
	 * matched property's destination entity's simple children. It fails on any unmatched
	 * component, or when a component before the last has no destination. Example: "customer.name"
	 * passes if a "customer" property leads to an entity with a simple "name" property.
	 */
	private boolean _keyPathExistsInProperties(String keyPath, NSArray properties) {
		NSArray keyPathComponents = NSArray.componentsSeparatedByString(keyPath, ".");
		NSArray currentProperties = properties;
		int count = keyPathComponents.count();
		for (int i = 0; i < count; i ++) {
			if (properties == null) return false;
			String key = (String)keyPathComponents.objectAtIndex(i);
			int numberOfProperties = properties.count();
			boolean match = false;
			for (int j = 0; j < numberOfProperties; j ++) {
				D2WSAProperty property = (D2WSAProperty)properties.objectAtIndex(j);
				String propertyName = property.name();
				if (propertyName != null && propertyName.equals(key)) {
					match = true;
					D2WSAEntity entity = (D2WSAEntity)property.destinationEntity();
					properties = (entity == null) ? null : entity.simpleChildren();
					break;
				}
			}
			if (! match) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Filters properties() by one of two rules; null names are always skipped.
	 */
	private NSArray _properties(boolean trueForSimpleAndFalseForAll) {
		NSArray properties = properties();
		int count = properties.count();
		NSMutableArray filteredProperties = new NSMutableArray(count);
		
		for (int i = 0; i < count; i ++) {
			D2WSAProperty property = (D2WSAProperty)properties.objectAtIndex(i);
			String name = property.name();
			
			if (name != null) {
				boolean addProperty;
				
				if (trueForSimpleAndFalseForAll) {
					// Simple means no path or index syntax: "name" is kept, while "customer.name"
					// and "items[0]" are not.
					addProperty = (name.indexOf('.') < 0) && (name.indexOf('[') < 0) && (name.indexOf(']') < 0) && (name.indexOf('<') < 0) && (name.indexOf('>') < 0);
				} else {
					// A dotted name is kept only when its path cannot be resolved through this
					// entity's properties.
					addProperty = (name.indexOf('.') < 0) || (! _keyPathExistsInProperties(name, properties));
				}
				if (addProperty) filteredProperties.addObject(property);
			}
		}
		
		return filteredProperties;
	}
	
	/**
	 * Lazily built caches for children and simpleChildren; null means rebuild on the next request.
	 */
	private NSArray _sortedProperties = null;

	private NSArray _sortedSimpleProperties = null;
	
	public NSArray children() {
		if (_sortedProperties == null) {
			_sortedProperties = EOSortOrdering.sortedArrayUsingKeyOrderArray(_properties(false), _propertySortOrdering);
		}
		return _sortedProperties;
	}
	
	public NSArray simpleChildren() {
		if (_sortedSimpleProperties == null) {
			_sortedSimpleProperties = EOSortOrdering.sortedArrayUsingKeyOrderArray(_properties(true), _propertySortOrdering);
		}
		return _sortedSimpleProperties;
	}
	
	/**
	 * Must run after every change to the property list, or the cached lists stay stale.
	 */
	public void resetPropertySorting() {
		_sortedSimpleProperties = null;
		_sortedProperties = null;
	}

	public void setProperties(NSMutableArray value) {
		super.setProperties(value);
		resetPropertySorting();
	}
	
	public void addToProperties(D2WSAProperty object) {
		super.addToProperties(object);
		resetPropertySorting();
	}

	public void removeFromProperties(D2WSAProperty object) {
		super.removeFromProperties(object);
		resetPropertySorting();
	}

}
