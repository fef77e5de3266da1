/*
 * Presents a server as a tree node titled with its server URL, whose children are its services
 * sorted case-insensitively by service name. The sorted list is cached until a service mutator, or
 * a rename of a service, clears it through resetServiceSorting. The class also gathers the
 * distinct operations reachable through its services and lists the service names.
 */
package com.brimemex.d2wsassistant.ui;

import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class D2WSAServer extends com.brimemex.d2wsassistant.common.D2WSAServer {
	private static NSArray _serviceSortOrdering = new NSArray(new Object[] { new EOSortOrdering("serviceName", EOSortOrdering.CompareCaseInsensitiveAscending) });
	
	/**
	 * Collects operations from every service in first-seen order and skips ones already added,
	 * compared by identity, so an operation shared by two services appears once. The 64 is only
	 * the initial capacity.
	 */
	public NSArray allOperations() {
		NSMutableArray allOperations = new NSMutableArray(64);
		NSArray services = services();
		for (int i = 0, numberOfServices = services.count(); i < numberOfServices; i ++) {
			NSArray operations = ((D2WSAService)services.objectAtIndex(i)).operations();
			for (int j = 0, numberOfOperations = operations.count(); j < numberOfOperations; j ++) {
				Object operation = operations.objectAtIndex(j);
				if (allOperations.indexOfIdenticalObject(operation) == NSArray.NotFound) {
					allOperations.addObject(operation);
				}
			}
		}
		return allOperations;
	}
	
	
	/**
	 * Cached sort of services(); null means it must be rebuilt.
	 */
	private NSArray _sortedServices = null;
	
	public NSArray sortedServices() {
		if (_sortedServices == null) {
			_sortedServices = EOSortOrdering.sortedArrayUsingKeyOrderArray(services(), _serviceSortOrdering);
		}
		return _sortedServices;
	}
	
	public void resetServiceSorting() {
		_sortedServices = null;
	}

	public void setServices(NSMutableArray value) {
		super.setServices(value);
		resetServiceSorting();
	}
	
	public void addToServices(D2WSAService object) {
		super.addToServices(object);
		resetServiceSorting();
	}
	
	public void removeFromServices(D2WSAService object) {
		super.removeFromServices(object);
		resetServiceSorting();
	}


	public boolean isLeaf() {
		return false;
	}
	
	public NSArray children() {
		return sortedServices();
	}
	
	public Object icon() {
		return null;
	}
	
	public String title() {
		return serverUrl();
	}
	
	/**
	 * Lists names in services() order, unsorted, with "?" for a missing name.
	 */
	public NSArray serviceNames() {
		NSArray services = services();
		int servicesCount = (services == null) ? 0 : services.count();
		NSMutableArray serviceNames = new NSMutableArray(servicesCount);
		for (int i = 0; i < servicesCount; i ++) {
			com.brimemex.d2wsassistant.common.D2WSAService service = (com.brimemex.d2wsassistant.common.D2WSAService)services.objectAtIndex(i);
			String serviceName = service.serviceName();
			serviceNames.addObject((serviceName != null) ? serviceName : "?");
		}
		return serviceNames;
	}
}
