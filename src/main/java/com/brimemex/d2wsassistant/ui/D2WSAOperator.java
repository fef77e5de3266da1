/*
 * Exposes the shared operator entity to the UI layer unchanged.
 */
package com.brimemex.d2wsassistant.ui;

public class D2WSAOperator extends com.brimemex.d2wsassistant.common.D2WSAOperator {
}
