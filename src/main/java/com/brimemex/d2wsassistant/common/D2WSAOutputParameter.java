package com.brimemex.d2wsassistant.common;

/**
 * Output parameter (result) of an {@link D2WSAOperation operation}.
 * 
 */
public class D2WSAOutputParameter extends D2WSAParameter {
}
