/*
 * Exposes the shared appointment entity to the UI layer without adding behavior.
 */
package com.brimemex.d2wsassistant.ui;

public class D2WSAAppointment extends com.brimemex.d2wsassistant.common.D2WSAAppointment {
}
