// Stand-in for the framework's WOClientParameter: one input part of a WSDL operation.
package com.brimemex.webservices.client;

import javax.xml.namespace.QName;

public class WOClientParameter {
    private final String _name;
    private final QName _typeQName;

    public WOClientParameter(String name, QName typeQName) {
        _name = name;
        _typeQName = typeQName;
    }

    public String name() {
        return _name;
    }

    public QName typeQName() {
        return _typeQName;
    }
}
