/*
 * Lets the UI edit an input parameter's public name. It falls back to the property name when none
 * is stored, and keeps a stored name only when it differs from that name.
 */
package com.brimemex.d2wsassistant.ui;

public class D2WSAInputParameter extends com.brimemex.d2wsassistant.common.D2WSAInputParameter {
	public void setProperty(com.brimemex.d2wsassistant.common.D2WSAProperty value) {
		super.setProperty(value);
		// Derives a public name from the new property only if none exists yet.
		D2WSAParameter._createPublicNameIfNecessary(this);
	}
	
	public String displayPublicName() {
		String text = publicName();
		if (text != null) return text;
		com.brimemex.d2wsassistant.common.D2WSAProperty property = property();
		return (property != null) ? property.name() : null;
	}
	
	public void setDisplayPublicName(String value) {
			com.brimemex.d2wsassistant.common.D2WSAProperty property = property();
			String propertyName = (property != null) ? property.name() : null;
			// Typing the property name back clears the stored name, so the parameter follows the
			// property again.
			if (propertyName != null && propertyName.equals(value)) {
				setPublicName(null);
			} else {
				setPublicName(value);
			}
	}
	
	public String propertyName() {
		com.brimemex.d2wsassistant.common.D2WSAProperty property = property();
		return (property == null) ? null : property.name();
	}
	
	public boolean isTranslated() {
		String publicName = publicName();
		String propertyName = propertyName();
		// True only for a stored name that differs from the property name.
		return publicName != null && ! publicName.equals(propertyName);
	}
	
	public String operatorName() {
		com.brimemex.d2wsassistant.common.D2WSAOperator searchOperator = searchOperator();
		return (searchOperator == null) ? null : searchOperator.operatorName();
	}
	
}
