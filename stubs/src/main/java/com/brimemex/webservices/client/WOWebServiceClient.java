// Stand-in for the framework's WOWebServiceClient: reads a WSDL 1.1 document (rpc/encoded SOAP
// binding) and calls its operations over SOAP 1.1 with the JDK's XML classes. Answers decode as:
// SOAP arrays -> Object[], records of an entity type -> enterprise objects made by the
// WOEnterpriseObjectSerializationStrategy registered for the operation, other structures ->
// WOStringKeyMap, the GlobalID type -> EOKeyGlobalID, xsd types -> Java values; a SOAP fault is
// thrown as an exception. Static helpers here also serve the stand-in server.
package com.brimemex.webservices.client;

import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.webservices.support.xml.WOEnterpriseObjectSerializationStrategy;
import com.brimemex.webservices.support.xml.WOStringKeyMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WOWebServiceClient {
    public static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
    public static final String WSDL_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    public static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    public static final String XSI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
    /** Local names of the two framework types of the WSDL's target namespace. */
    public static final String GLOBAL_ID = "GlobalID", SOAP_STRUCT = "SOAPStruct";

    private final URL _url;
    private String _targetNamespace;
    private final Set<String> _entityTypes = new HashSet<>();
    private NSMutableDictionary _services;

    public WOWebServiceClient(URL url) throws Exception {
        _url = url;
        _readWSDL();
    }

    private void _readWSDL() throws Exception {
        Element definitions = parse(_url.openStream()).getDocumentElement();
        if (!WSDL.equals(definitions.getNamespaceURI()) || !"definitions".equals(definitions.getLocalName())) {
            throw new IllegalArgumentException("Not a WSDL document: " + _url);
        }
        _targetNamespace = definitions.getAttribute("targetNamespace");
        _entityTypes.clear();
        for (Element type : elements(definitions, XSD, "complexType")) {
            String name = type.getAttribute("name");
            if (!name.equals(GLOBAL_ID) && !name.equals(SOAP_STRUCT) && elements(type, XSD, "complexContent").isEmpty()) {
                _entityTypes.add(name);
            }
        }
        NSMutableDictionary messages = new NSMutableDictionary();
        for (Element message : elements(definitions, WSDL, "message")) {
            NSMutableArray parts = new NSMutableArray();
            for (Element part : elements(message, WSDL, "part")) {
                parts.addObject(new WOClientParameter(part.getAttribute("name"), qName(part, part.getAttribute("type"))));
            }
            messages.setObjectForKey(parts, message.getAttribute("name"));
        }
        NSMutableDictionary portTypes = new NSMutableDictionary();
        for (Element portType : elements(definitions, WSDL, "portType")) {
            NSMutableDictionary operations = new NSMutableDictionary();
            for (Element operation : elements(portType, WSDL, "operation")) {
                Element input = elements(operation, WSDL, "input").get(0);
                NSArray parts = (NSArray)messages.objectForKey(qName(input, input.getAttribute("message")).getLocalPart());
                String name = operation.getAttribute("name");
                operations.setObjectForKey(new WOClientOperation(parts != null ? parts : NSArray.EmptyArray), name);
            }
            portTypes.setObjectForKey(operations, portType.getAttribute("name"));
        }
        NSMutableDictionary bindings = new NSMutableDictionary();
        for (Element binding : elements(definitions, WSDL, "binding")) {
            bindings.setObjectForKey(qName(binding, binding.getAttribute("type")).getLocalPart(), binding.getAttribute("name"));
        }
        _services = new NSMutableDictionary();
        for (Element service : elements(definitions, WSDL, "service")) {
            Element port = elements(service, WSDL, "port").get(0);
            String portType = (String)bindings.objectForKey(qName(port, port.getAttribute("binding")).getLocalPart());
            String address = elements(port, WSDL_SOAP, "address").get(0).getAttribute("location");
            NSDictionary operations = (NSDictionary)portTypes.objectForKey(portType);
            String name = service.getAttribute("name");
            _services.setObjectForKey(new WOWebService(address, operations != null ? operations : NSDictionary.EmptyDictionary), name);
        }
    }

    public NSDictionary servicesDictionary() {
        return _services;
    }

    /** The service's operations by name; empty for an unknown service. */
    public NSDictionary operationsDictionaryForService(String serviceName) {
        WOWebService service = (WOWebService)_services.objectForKey(serviceName);
        return service != null ? service._operations : NSDictionary.EmptyDictionary;
    }

    public Class objectTypeForQName(QName qName) {
        if (qName == null) return null;
        String name = qName.getLocalPart();
        if (XSD.equals(qName.getNamespaceURI())) {
            switch (name) {
                case "string": return String.class;
                case "int": case "integer": case "long": case "short": return Integer.class;
                case "decimal": case "double": case "float": return BigDecimal.class;
                case "boolean": return Boolean.class;
                case "dateTime": case "date": return NSTimestamp.class;
                default: return null;
            }
        }
        if (!qName.getNamespaceURI().equals(_targetNamespace)) return null;
        if (name.equals(GLOBAL_ID)) return EOGlobalID.class;
        return _entityTypes.contains(name) ? EOEnterpriseObject.class : null;
    }

    /**
     * Calls the operation with the arguments in the order of its WSDL parameters and answers the
     * decoded result. Throws for an unknown service or operation, a transport error or a fault.
     */
    public Object invoke(String serviceName, String operationName, Object[] parameters) throws Exception {
        WOWebService service = (WOWebService)_services.objectForKey(serviceName);
        if (service != null && !service._cacheWSDL) {
            _readWSDL();
            WOWebService fresh = (WOWebService)_services.objectForKey(serviceName);
            if (fresh != null) fresh._cacheWSDL = false;
            service = fresh;
        }
        if (service == null) throw new IllegalArgumentException("No service " + serviceName + " in " + _url);
        WOClientOperation operation = (WOClientOperation)service._operations.objectForKey(operationName);
        if (operation == null) throw new IllegalArgumentException("No operation " + operationName + " in service " + serviceName);

        Document request = newDocument();
        Element call = request.createElementNS(_targetNamespace, "ns:" + operationName);
        envelope(request).appendChild(call);
        NSArray parts = operation.parameters();
        for (int i = 0; i < parts.count(); i++) {
            Object value = (parameters != null && i < parameters.length) ? parameters[i] : null;
            call.appendChild(encode(request, ((WOClientParameter)parts.objectAtIndex(i)).name(), value, _targetNamespace));
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(service._address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(serialize(request));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) throw new java.io.IOException("HTTP " + status + " from " + service._address);
        Element body = elements(parse(in).getDocumentElement(), SOAP_ENV, "Body").get(0);
        Element answer = firstElement(body);
        if (answer == null) return null;
        if (SOAP_ENV.equals(answer.getNamespaceURI()) && "Fault".equals(answer.getLocalName())) {
            throw new Exception("SOAP fault " + childText(answer, "faultcode") + ": " + childText(answer, "faultstring"));
        }
        Element result = firstElement(answer);
        return result == null ? null : decode(result, serviceName, operationName);
    }

    private Object decode(Element element, String serviceName, String operationName) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) return null;
        QName type = element.hasAttributeNS(XSI, "type") ? qName(element, element.getAttributeNS(XSI, "type")) : null;
        if (element.hasAttributeNS(SOAP_ENC, "arrayType") || (type != null && SOAP_ENC.equals(type.getNamespaceURI()))) {
            List<Object> items = new ArrayList<>();
            for (Element item : children(element)) items.add(decode(item, serviceName, operationName));
            return items.toArray();
        }
        if (type != null && XSD.equals(type.getNamespaceURI())) return scalar(type.getLocalPart(), element.getTextContent());
        if (type != null && type.getLocalPart().equals(GLOBAL_ID)) return keyGlobalID(element);
        List<Element> children = children(element);
        if (type == null && children.isEmpty()) return element.getTextContent();
        NSMutableDictionary values = new NSMutableDictionary();
        EOGlobalID gid = null;
        for (Element child : children) {
            Object value = decode(child, serviceName, operationName);
            if (value instanceof EOGlobalID && gid == null) gid = (EOGlobalID)value;
            values.setObjectForKey(value != null ? value : NSKeyValueCoding.NullValue, child.getLocalName());
        }
        WOEnterpriseObjectSerializationStrategy strategy = WOEnterpriseObjectSerializationStrategy.strategyForService(serviceName, operationName);
        if (type != null && _entityTypes.contains(type.getLocalPart()) && strategy != null) {
            return strategy.objectForRecord(type.getLocalPart(), gid, values);
        }
        return new WOStringKeyMap(values);
    }

    // ---- helpers shared with the stand-in server (stubserver.WebServices) ----

    public static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    public static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream stream = in) {
            return factory.newDocumentBuilder().parse(stream);
        }
    }

    public static byte[] serialize(Document document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty("indent", "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    /** Adds a SOAP envelope with the usual namespace declarations and answers its Body. */
    public static Element envelope(Document document) {
        Element envelope = document.createElementNS(SOAP_ENV, "soapenv:Envelope");
        envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XSD);
        envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI);
        envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:soapenc", SOAP_ENC);
        envelope.setAttributeNS(SOAP_ENV, "soapenv:encodingStyle", SOAP_ENC);
        document.appendChild(envelope);
        Element body = document.createElementNS(SOAP_ENV, "soapenv:Body");
        envelope.appendChild(body);
        return body;
    }

    /** The xsd type of a Java value, or null if it has none. */
    public static String xsdType(Object value) {
        if (value instanceof String) return "string";
        if (value instanceof Integer || value instanceof Short || value instanceof Long) return "int";
        if (value instanceof Number) return "decimal";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Date) return "dateTime";
        return null;
    }

    private static SimpleDateFormat _dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** An element for a value: null, xsd scalars, key global IDs, else its text. */
    public static Element encode(Document document, String name, Object value, String targetNamespace) {
        Element element = document.createElementNS(null, name);
        String xsd = xsdType(value);
        if (value == null || value == NSKeyValueCoding.NullValue) {
            element.setAttributeNS(XSI, "xsi:nil", "true");
        } else if (xsd != null) {
            element.setAttributeNS(XSI, "xsi:type", "xsd:" + xsd);
            element.setTextContent(value instanceof Date ? _dateFormat().format((Date)value) : value.toString());
        } else if (value instanceof EOKeyGlobalID) {
            EOKeyGlobalID gid = (EOKeyGlobalID)value;
            setType(element, targetNamespace, GLOBAL_ID);
            element.appendChild(document.createElementNS(null, "entityName")).setTextContent(gid.entityName());
            for (Object key : gid.keyValues()) element.appendChild(document.createElementNS(null, "key")).setTextContent(String.valueOf(key));
        } else {
            // Anything else (e.g. a placeholder global ID) travels as its text.
            element.setAttributeNS(XSI, "xsi:type", "xsd:string");
            element.setTextContent(value.toString());
        }
        return element;
    }

    /** The key global ID of an element of the GlobalID type (entityName and key elements). */
    public static EOKeyGlobalID keyGlobalID(Element element) {
        List<Object> keys = new ArrayList<>();
        for (Element key : children(element)) {
            if (key.getLocalName().equals("key")) keys.add(Integer.valueOf(key.getTextContent().trim()));
        }
        return EOKeyGlobalID.globalIDWithEntityName(childText(element, "entityName"), keys.toArray());
    }

    /** Sets xsi:type to a type of the target namespace (prefix "tns"). */
    public static void setType(Element element, String targetNamespace, String localName) {
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tns", targetNamespace);
        element.setAttributeNS(XSI, "xsi:type", "tns:" + localName);
    }

    /** The Java value of xsd text; throws for text that doesn't fit the type. */
    public static Object scalar(String xsdType, String text) {
        text = text.trim();
        switch (xsdType) {
            case "int": case "integer": case "long": case "short": return Integer.valueOf(text);
            case "decimal": case "double": case "float": return new BigDecimal(text);
            case "boolean": return Boolean.valueOf(text.equals("true") || text.equals("1"));
            case "dateTime": case "date":
                try {
                    return new NSTimestamp(_dateFormat().parse(text).getTime());
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("Bad dateTime " + text);
                }
            default: return text;
        }
    }

    public static QName qName(Element context, String prefixedName) {
        int colon = prefixedName.indexOf(':');
        String prefix = colon < 0 ? null : prefixedName.substring(0, colon);
        String namespace = context.lookupNamespaceURI(prefix);
        return new QName(namespace != null ? namespace : "", prefixedName.substring(colon + 1));
    }

    /** Descendant elements with this namespace and local name, in document order. */
    public static List<Element> elements(Element parent, String namespace, String localName) {
        List<Element> list = new ArrayList<>();
        org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element)nodes.item(i));
        return list;
    }

    public static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) list.add((Element)node);
        }
        return list;
    }

    public static Element firstElement(Element parent) {
        List<Element> children = children(parent);
        return children.isEmpty() ? null : children.get(0);
    }

    public static String childText(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (localName.equals(child.getLocalName())) return child.getTextContent().trim();
        }
        return null;
    }
}
