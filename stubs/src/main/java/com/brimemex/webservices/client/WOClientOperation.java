package com.brimemex.webservices.client;

import com.brimemex.foundation.NSArray;

/**
 * Stand-in for the framework's WOClientOperation: one operation of a WSDL service with its
 * input parameters in WSDL order.
 */
public class WOClientOperation {
    private final String _name;
    private final NSArray _parameters;

    public WOClientOperation(String name, NSArray parameters) {
        _name = name;
        _parameters = parameters;
    }

    public String name() {
        return _name;
    }

    public NSArray parameters() {
        return _parameters;
    }
}
