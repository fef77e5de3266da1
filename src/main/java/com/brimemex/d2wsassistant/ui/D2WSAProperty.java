/*
 * Shows the properties of a relationship's destination entity as this property's tree children;
 * properties without a destination have none.
 */
package com.brimemex.d2wsassistant.ui;

import com.brimemex.foundation.NSArray;

public class D2WSAProperty extends com.brimemex.d2wsassistant.common.D2WSAProperty {
	public NSArray children() {
		D2WSAEntity destinationEntity = (D2WSAEntity)destinationEntity();
		return (destinationEntity != null) ? destinationEntity.children() : NSArray.EmptyArray;
	}
}
