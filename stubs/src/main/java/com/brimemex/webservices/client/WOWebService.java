// Stand-in for the framework's WOWebService: one service of a WSDL document, its SOAP address
// and operations. Without WSDL caching the client reads the WSDL again before each call.
package com.brimemex.webservices.client;

import com.brimemex.foundation.NSDictionary;

public class WOWebService {
    String _address;
    NSDictionary _operations;
    boolean _cacheWSDL = true;

    WOWebService(String address, NSDictionary operations) {
        _address = address;
        _operations = operations;
    }

    public void _setCacheWSDL(boolean flag) {
        _cacheWSDL = flag;
    }
}
