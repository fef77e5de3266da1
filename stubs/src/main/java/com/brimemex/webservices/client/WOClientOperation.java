// Stand-in for the framework's WOClientOperation: one operation of a WSDL service with its
// input parameters in WSDL order.
package com.brimemex.webservices.client;

import com.brimemex.foundation.NSArray;

public class WOClientOperation {
    private final NSArray _parameters;

    public WOClientOperation(NSArray parameters) {
        _parameters = parameters;
    }

    public NSArray parameters() {
        return _parameters;
    }
}
