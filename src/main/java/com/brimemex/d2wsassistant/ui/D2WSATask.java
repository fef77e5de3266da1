/*
 * Adds the name of the search task as a constant.
 */
package com.brimemex.d2wsassistant.ui;

public class D2WSATask extends com.brimemex.d2wsassistant.common.D2WSATask {
	public static final String _SearchTask = "search";
}
