/*
 * Lets the UI edit an output parameter's public name. A name is stored only when it differs from
 * the property name; otherwise the parameter falls back to that name.
 */
package com.brimemex.d2wsassistant.ui;

public class D2WSAOutputParameter extends com.brimemex.d2wsassistant.common.D2WSAOutputParameter {
	public void setProperty(com.brimemex.d2wsassistant.common.D2WSAProperty value) {
		super.setProperty(value);
		// Fills in a derived public name from the property only when none is stored.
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
			// Entering the property name clears the stored name instead of duplicating it.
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
		return publicName != null && ! publicName.equals(propertyName);
	}

}
