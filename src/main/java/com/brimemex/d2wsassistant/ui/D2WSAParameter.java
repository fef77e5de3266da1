/*
 * Derives a public name from a parameter's property key path by dropping '.', '@', '[' and ']' and
 * capitalizing the character after each one.
 */
package com.brimemex.d2wsassistant.ui;

public abstract class D2WSAParameter extends com.brimemex.d2wsassistant.common.D2WSAParameter {
	public static void _createPublicNameIfNecessary(com.brimemex.d2wsassistant.common.D2WSAParameter parameter) {
		// An existing public name is never overwritten.
		if (parameter.publicName() == null) {
			com.brimemex.d2wsassistant.common.D2WSAProperty property = parameter.property();
			if (property != null) {
				String propertyName = property.name();
				if (propertyName != null) {
					int count = propertyName.length();
					StringBuffer buffer = new StringBuffer(count);
					boolean capitalizeNextCharacter = false;
					for (int i = 0; i < count; i ++) {
						char character = propertyName.charAt(i);
						if (character == '.' || character == '@' || character == '[' || character == ']') {
							capitalizeNextCharacter = true;
						} else {
							if (capitalizeNextCharacter) {
								buffer.append(Character.toUpperCase(character));
								capitalizeNextCharacter = false;
							} else {
								buffer.append(character);
							}
						}
					}
					String text = buffer.toString();
					// Examples: "customer.lastName" gives "customerLastName" and "items[0]" gives
					// "items0"; "name" stays unchanged, so no public name is stored.
					if (! text.equals(propertyName)) {
						parameter.setPublicName(text);
					}
				}
			}
		}
	}
	
	
}
