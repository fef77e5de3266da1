// Stand-in for the framework's WOStringKeyMap: a plain SOAP structure (string keys to values)
// as decoded by the web service client.
package com.brimemex.webservices.support.xml;

import com.brimemex.foundation.NSDictionary;

public class WOStringKeyMap {
    private final NSDictionary _dictionary;

    public WOStringKeyMap(NSDictionary dictionary) {
        _dictionary = dictionary;
    }

    public NSDictionary dictionary() {
        return _dictionary;
    }
}
