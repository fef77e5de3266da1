// Stand-in for the framework's web-service request handling of the server application: answers
// "<App>.woa/ws/<Service>?wsdl" with a WSDL 1.1 document (rpc/encoded SOAP 1.1 binding) and runs
// SOAP 1.1 calls "POST <App>.woa/ws/<Service>" on the rows in memory, reading services,
// operations and their keys from the live rules (the keys D2WSABuilder reads). Types: xsd types
// from the EO attributes, "tns:GlobalID" (entityName + key elements) for the gid argument and the
// records' gid, "tns:<Entity>" for records, "tns:SOAPStruct" for plain structures; every
// operation answers an array of records ("return"): search the matches, insert/update the row,
// delete the deleted row. Search arguments and results may be key paths over the model's
// relationships (joins named in Model.xml); a result that is a relationship answers the related
// record (all its attributes and its gid) or an array of them. Insert and update take attributes
// only. Arguments equal to the unspecified-argument key, and empty text for a non-text argument
// (a cleared number field), are left out. Operations whose entity is not public in the service
// are not served. Errors answer a SOAP fault. XML helpers are shared with
// com.brimemex.webservices.client.WOWebServiceClient (the client stand-in).
package stubserver;

import com.brimemex.directtoweb.D2WContext;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.webservices.generation._WSRuleUtilities;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.xml.XMLConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static com.brimemex.webservices.client.WOWebServiceClient.*;

/**
 * Handles each request with a fresh instance bound to the app's rule context; each rule lookup
 * copies that context and sets its own key pairs, so lookups never change one another. A GET first
 * passes wsdlError and then gets the WSDL (else 404 with the reason), while any other method is
 * taken as a SOAP call. For a call, the first element of the Body goes to call while the app's
 * lock is held, so this handler changes the in-memory rows one call at a time. Failures in parsing
 * or running the call become a 500 SOAP fault, and a failure beyond that becomes a plain-text 500.
 */
public class WebServices {
  private final StubServer _app;
  private final D2WContext _context;
  private final String _service;

  private WebServices(StubServer app, String service) {
    _app = app;
    _service = service;
    _context = app.ruleContext();
  }

  /** Called by StubServer for "<App>.woa/ws/<rest>"; rest is the service name. */
  public static void handle(StubServer app, HttpExchange exchange, String rest) throws IOException {
    String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
    WebServices ws = new WebServices(app, rest);
    try {
      if ("GET".equals(exchange.getRequestMethod())) {
        String error = ws.wsdlError(exchange.getRequestURI().getQuery());
        if (error != null) {
          StubServer.send(exchange, 404, "text/plain", error.getBytes("UTF-8"));
        } else {
          StubServer.send(exchange, 200, "text/xml; charset=utf-8", serialize(ws.wsdl(base)));
        }
        return;
      }
      Document answer;
      int status = 200;
      try {
        Element call = firstElement(elements(parse(exchange.getRequestBody()).getDocumentElement(), SOAP_ENV, "Body").get(0));
        synchronized (app) {
          answer = ws.call(call, base);
        }
      } catch (Exception e) {
        status = 500;
        answer = newDocument();
        Element fault = (Element)envelope(answer).appendChild(answer.createElementNS(SOAP_ENV, "soapenv:Fault"));
        fault.appendChild(answer.createElementNS(null, "faultcode")).setTextContent("soapenv:Server");
        fault.appendChild(answer.createElementNS(null, "faultstring")).setTextContent(e.getMessage() != null ? e.getMessage() : e.toString());
      }
      StubServer.send(exchange, status, "text/xml; charset=utf-8", serialize(answer));
    } catch (Exception e) {
      StubServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
    }
  }

  // ---- rules ----

  private Object value(String key, String... keyValues) {
    D2WContext context = new D2WContext(_context);
    for (int i = 0; i < keyValues.length; i += 2) context.takeValueForKey(keyValues[i + 1], keyValues[i]);
    return context.valueForKey(key);
  }

  private boolean bool(String key, String... keyValues) {
    return _WSRuleUtilities.booleanValueForObject(value(key, keyValues));
  }

  private NSArray array(String key, String... keyValues) {
    NSArray array = (NSArray)value(key, keyValues);
    return array != null ? array : NSArray.EmptyArray;
  }

  private String wsdlError(String query) {
    if (!"wsdl".equalsIgnoreCase(query)) return "Only GET ?wsdl is served";
    if (!array("serviceNames").containsObject(_service) || !bool("isServiceEnabled", "serviceName", _service)) {
      return "Service " + _service + " is not enabled";
    }
    if (!bool("isOperationEnabled", "serviceName", _service, "task", "WSDL")) return "Service " + _service + " does not allow WSDL generation";
    return null;
  }

  /** The service's operations that are enabled and whose entity is public in the service. */
  private NSArray enabledOperations() {
    NSMutableArray names = new NSMutableArray();
    NSArray all = array("allOperationNames", "serviceName", _service);
    NSArray publicEntities = array("publicEntityNames", "serviceName", _service);
    for (int i = 0; i < all.count(); i++) {
      String name = (String)all.objectAtIndex(i);
      if (bool("isOperationEnabled", "serviceName", _service, "operationName", name)
          && publicEntities.containsObject(value("entityName", "operationName", name))) names.addObject(name);
    }
    return names;
  }

  /** The rule value for the key of an argument or result part, else the default. */
  private String partValue(String key, String operation, String entityName, String part, String otherwise) {
    D2WContext context = new D2WContext(_context);
    context.takeValueForKey(operation, "operationName");
    context.setEntity(_app.modelGroup().entityNamed(entityName));
    context.setPropertyKey(part);
    String name = (String)context.valueForKey(key);
    return name != null ? name : otherwise;
  }

  /** The attribute an argument or result part names (translatedAttributeName, else itself). */
  private String attributeName(String operation, String entityName, String part) {
    return partValue("translatedAttributeName", operation, entityName, part, part);
  }

  // ---- WSDL ----

  private static String xsdTypeOf(EOAttribute attribute) {
    String className = attribute.className();
    if (className.endsWith("String")) return "xsd:string";
    if (className.endsWith("Boolean")) return "xsd:boolean";
    if (className.endsWith("Timestamp") || className.endsWith("Date")) return "xsd:dateTime";
    if (className.endsWith("Integer") || className.endsWith("Long") || "i".equals(attribute.valueType())) return "xsd:int";
    return "xsd:decimal";
  }

  private String partType(String operation, String entityName, String part) {
    if (part.equals(value("gidArgumentKey"))) return "tns:" + GLOBAL_ID;
    String keyPath = attributeName(operation, entityName, part);
    EOEntity entity = entityAt(_app.modelGroup().entityNamed(entityName), parentPath(keyPath));
    String attributeName = lastKey(keyPath);
    EOAttribute attribute = entity == null ? null : entity.attributeNamed(attributeName);
    if (attribute != null) return xsdTypeOf(attribute);
    EORelationship relationship = entity == null ? null : entity.relationshipNamed(attributeName);
    return relationship != null ? "tns:" + relationship.destinationEntityName() : "xsd:string";
  }

  private static Element add(Element parent, String namespace, String qualifiedName, String... attributes) {
    Element element = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
    for (int i = 0; i < attributes.length; i += 2) element.setAttribute(attributes[i], attributes[i + 1]);
    parent.appendChild(element);
    return element;
  }

  private Document wsdl(String base) throws Exception {
    Document document = newDocument();
    Element definitions = document.createElementNS(WSDL, "definitions");
    document.appendChild(definitions);
    String[] namespaces = {"xmlns", WSDL, "xmlns:tns", base, "xmlns:xsd", XSD, "xmlns:soap", WSDL_SOAP, "xmlns:soapenc", SOAP_ENC};
    for (int i = 0; i < namespaces.length; i += 2) definitions.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, namespaces[i], namespaces[i + 1]);
    definitions.setAttribute("name", _service);
    definitions.setAttribute("targetNamespace", base);

    Element schema = add(add(definitions, WSDL, "types"), XSD, "xsd:schema", "targetNamespace", base);
    Element gid = add(add(schema, XSD, "xsd:complexType", "name", GLOBAL_ID), XSD, "xsd:sequence");
    add(gid, XSD, "xsd:element", "name", "entityName", "type", "xsd:string");
    add(gid, XSD, "xsd:element", "name", "key", "type", "xsd:int", "maxOccurs", "unbounded");
    add(add(add(schema, XSD, "xsd:complexType", "name", SOAP_STRUCT), XSD, "xsd:sequence"), XSD, "xsd:any", "maxOccurs", "unbounded");
    NSArray models = _app.modelGroup().models();
    for (int m = 0; m < models.count(); m++) {
      NSArray entities = ((com.brimemex.eoaccess.EOModel)models.objectAtIndex(m)).entities();
      for (int e = 0; e < entities.count(); e++) {
        EOEntity entity = (EOEntity)entities.objectAtIndex(e);
        Element sequence = add(add(schema, XSD, "xsd:complexType", "name", entity.name()), XSD, "xsd:sequence");
        NSArray attributes = entity.attributes();
        for (int a = 0; a < attributes.count(); a++) {
          EOAttribute attribute = (EOAttribute)attributes.objectAtIndex(a);
          add(sequence, XSD, "xsd:element", "name", attribute.name(), "type", xsdTypeOf(attribute), "minOccurs", "0");
        }
        add(sequence, XSD, "xsd:element", "name", (String)value("gidArgumentKey"), "type", "tns:" + GLOBAL_ID);
      }
    }

    Element portType = document.createElementNS(WSDL, "portType");
    portType.setAttribute("name", _service + "PortType");
    Element binding = document.createElementNS(WSDL, "binding");
    binding.setAttribute("name", _service + "Binding");
    binding.setAttribute("type", "tns:" + _service + "PortType");
    add(binding, WSDL_SOAP, "soap:binding", "style", "rpc", "transport", "http://schemas.xmlsoap.org/soap/http");
    NSArray operations = enabledOperations();
    for (int o = 0; o < operations.count(); o++) {
      String operation = (String)operations.objectAtIndex(o);
      String entityName = (String)value("entityName", "operationName", operation);
      Element request = add(definitions, WSDL, "message", "name", operation + "Request");
      NSArray arguments = array("argumentKeys", "operationName", operation);
      for (int i = 0; i < arguments.count(); i++) {
        String part = (String)arguments.objectAtIndex(i);
        add(request, WSDL, "part", "name", part, "type", partType(operation, entityName, part));
      }
      String resultType = bool("returnsSOAPStruct", "operationName", operation) ? SOAP_STRUCT : entityName;
      if (!hasType(schema, "ArrayOf" + resultType)) {
        Element restriction = add(add(add(schema, XSD, "xsd:complexType", "name", "ArrayOf" + resultType), XSD, "xsd:complexContent"),
            XSD, "xsd:restriction", "base", "soapenc:Array");
        add(restriction, XSD, "xsd:attribute", "ref", "soapenc:arrayType").setAttributeNS(WSDL, "wsdl:arrayType", "tns:" + resultType + "[]");
      }
      add(add(definitions, WSDL, "message", "name", operation + "Response"), WSDL, "part", "name", "return", "type", "tns:ArrayOf" + resultType);
      Element abstractOperation = add(portType, WSDL, "operation", "name", operation);
      add(abstractOperation, WSDL, "input", "message", "tns:" + operation + "Request");
      add(abstractOperation, WSDL, "output", "message", "tns:" + operation + "Response");
      Element concrete = add(binding, WSDL, "operation", "name", operation);
      add(concrete, WSDL_SOAP, "soap:operation", "soapAction", "");
      for (String direction : new String[] {"input", "output"}) {
        add(add(concrete, WSDL, direction), WSDL_SOAP, "soap:body", "use", "encoded", "namespace", base, "encodingStyle", SOAP_ENC);
      }
    }
    definitions.appendChild(portType);
    definitions.appendChild(binding);
    Element port = add(add(definitions, WSDL, "service", "name", _service), WSDL, "port", "name", _service + "Port", "binding", "tns:" + _service + "Binding");
    add(port, WSDL_SOAP, "soap:address", "location", base);
    return document;
  }

  private static boolean hasType(Element schema, String name) {
    for (Element type : elements(schema, XSD, "complexType")) if (type.getAttribute("name").equals(name)) return true;
    return false;
  }

  // ---- SOAP calls ----

  private Document call(Element call, String base) throws Exception {
    String operation = call.getLocalName();
    if (!bool("isServiceEnabled", "serviceName", _service)) throw new IllegalStateException("Service " + _service + " is not enabled");
    if (!enabledOperations().containsObject(operation)) throw new IllegalArgumentException("Operation " + operation + " is not enabled in service " + _service);
    String task = (String)value("task", "operationName", operation);
    String entityName = (String)value("entityName", "operationName", operation);
    EOEntity entity = _app.modelGroup().entityNamed(entityName);
    NSMutableArray rows = _app.rows(entityName);
    if (entity == null || rows == null) throw new IllegalStateException("Operation " + operation + " has no entity");
    String gidKey = (String)value("gidArgumentKey");
    String unspecified = (String)value("unspecifiedArgumentKey");

    Map<String, Object> arguments = new LinkedHashMap<>();
    NSArray argumentKeys = array("argumentKeys", "operationName", operation);
    for (Element child : children(call)) {
      String part = child.getLocalName();
      if (!argumentKeys.containsObject(part)) throw new IllegalArgumentException("Unknown argument " + part + " of " + operation);
      Object argument = argument(child);
      boolean empty = "".equals(argument) && !"string".equals(partType(operation, entityName, part).substring(4));
      if (argument != null && !argument.equals(unspecified) && !empty) arguments.put(part, argument);
    }
    NSMutableArray result = new NSMutableArray();
    if ("search".equals(task)) {
      for (int r = 0; r < rows.count(); r++) {
        NSMutableDictionary row = (NSMutableDictionary)rows.objectAtIndex(r);
        boolean matches = true;
        for (Map.Entry<String, Object> argument : arguments.entrySet()) {
          String keyPath = attributeName(operation, entityName, argument.getKey());
          String operator = partValue("comparisonKey", operation, entityName, argument.getKey(), "=");
          EOEntity owner = entityAt(entity, parentPath(keyPath));
          Object value = operator.toLowerCase().endsWith("like") ? argument.getValue()
              : owner == null ? coerce(entity, keyPath, argument.getValue()) : coerce(owner, lastKey(keyPath), argument.getValue());
          Object found = follow(entity, row, keyPath);
          boolean any = false;
          for (Object rowValue : found instanceof List ? (List<?>)found : Collections.singletonList(found)) any |= matches(rowValue, operator, value);
          matches &= any;
        }
        if (matches) result.addObject(row);
      }
    } else if ("insert".equals(task) || "update".equals(task) || "delete".equals(task)) {
      NSMutableDictionary row;
      if ("insert".equals(task)) {
        row = new NSMutableDictionary();
        NSArray keys = entity.primaryKeyAttributeNames();
        for (int k = 0; k < keys.count(); k++) row.setObjectForKey(Integer.valueOf(nextKey(rows, (String)keys.objectAtIndex(k))), keys.objectAtIndex(k));
      } else {
        row = rowForGlobalID(entity, rows, arguments.remove(gidKey));
      }
      if ("delete".equals(task)) {
        rows.removeObject(row);
      } else {
        NSMutableDictionary changed = new NSMutableDictionary(row);
        for (Map.Entry<String, Object> argument : arguments.entrySet()) {
          String attribute = attributeName(operation, entityName, argument.getKey());
          changed.setObjectForKey(coerce(entity, attribute, argument.getValue()), attribute);
        }
        NSArray attributes = entity.attributes();
        for (int a = 0; a < attributes.count(); a++) {
          EOAttribute attribute = (EOAttribute)attributes.objectAtIndex(a);
          if (!attribute.allowsNull() && changed.objectForKey(attribute.name()) == null) {
            throw new IllegalArgumentException(entityName + "." + attribute.name() + " must have a value");
          }
        }
        row.addEntriesFromDictionary(changed);
        if ("insert".equals(task)) rows.addObject(row);
      }
      result.addObject(row);
    } else {
      throw new IllegalStateException("Operation " + operation + " has no known task (" + task + ")");
    }

    Document document = newDocument();
    Element response = (Element)envelope(document).appendChild(document.createElementNS(base, "ns:" + operation + "Response"));
    boolean struct = bool("returnsSOAPStruct", "operationName", operation);
    Element array = (Element)response.appendChild(soapArray(document, "return", "tns:" + (struct ? SOAP_STRUCT : entityName), result.count(), base));
    NSArray outputs = array("outputPartNames", "operationName", operation);
    for (int r = 0; r < result.count(); r++) {
      NSMutableDictionary row = (NSMutableDictionary)result.objectAtIndex(r);
      Element item = (Element)array.appendChild(document.createElementNS(null, "item"));
      setType(item, base, struct ? SOAP_STRUCT : entityName);
      for (int o = 0; o < outputs.count(); o++) {
        String part = (String)outputs.objectAtIndex(o);
        String keyPath = attributeName(operation, entityName, part);
        item.appendChild(result(document, part, entityAt(entity, keyPath), follow(entity, row, keyPath), gidKey, base));
      }
      item.appendChild(encode(document, gidKey, globalID(entity, row), base));
    }
    return document;
  }

  /** The entity that the relationships of the key path lead to ("" = the entity); null where a key is no relationship. */
  private static EOEntity entityAt(EOEntity entity, String keyPath) {
    for (String key : keyPath.isEmpty() ? new String[0] : keyPath.split("\\.")) {
      EORelationship relationship = entity == null ? null : entity.relationshipNamed(key);
      entity = relationship == null ? null : relationship.destinationEntity();
    }
    return entity;
  }

  private static String parentPath(String keyPath) {
    return keyPath.substring(0, Math.max(keyPath.lastIndexOf('.'), 0));
  }

  private static String lastKey(String keyPath) {
    return keyPath.substring(keyPath.lastIndexOf('.') + 1);
  }

  /**
   * The value at the key path of the row, over the model's relationships: an attribute's value, the
   * related row (to-one) or a List of related rows (to-many); past a to-many step, a List of the values.
   */
  private Object follow(EOEntity entity, Object row, String keyPath) {
    if (row instanceof List) {
      List<Object> values = new ArrayList<>();
      for (Object each : (List<?>)row) {
        Object value = follow(entity, each, keyPath);
        if (value instanceof List) values.addAll((List<?>)value); else values.add(value);
      }
      return values;
    }
    int dot = keyPath.indexOf('.');
    String key = dot < 0 ? keyPath : keyPath.substring(0, dot);
    EORelationship relationship = entity.relationshipNamed(key);
    if (row == null || relationship == null) return row == null ? null : ((NSMutableDictionary)row).objectForKey(key);
    EOEntity destination = relationship.destinationEntity();
    String join = _app.joinAttribute(entity.name(), key);
    List<Object> related = new ArrayList<>();
    NSArray rows = _app.rows(destination.name());
    for (int r = 0; r < rows.count(); r++) {
      NSMutableDictionary other = (NSMutableDictionary)rows.objectAtIndex(r);
      if (relationship.isToMany() ? Objects.equals(other.objectForKey(join), primaryKey(entity, row))
          : Objects.equals(((NSMutableDictionary)row).objectForKey(join), primaryKey(destination, other))) related.add(other);
    }
    Object value = relationship.isToMany() ? related : related.isEmpty() ? null : related.get(0);
    return dot < 0 ? value : follow(destination, value, keyPath.substring(dot + 1));
  }

  private static Object primaryKey(EOEntity entity, Object row) {
    return ((NSMutableDictionary)row).objectForKey(entity.primaryKeyAttributeNames().objectAtIndex(0));
  }

  /** A result element: a related row as a record of its entity, a List as an array, else the value. */
  private static Element result(Document document, String name, EOEntity entity, Object value, String gidKey, String base) {
    if (!(value instanceof List) && !(value instanceof NSMutableDictionary)) return encode(document, name, value, base);
    if (value instanceof List) {
      List<?> values = (List<?>)value;
      Element array = soapArray(document, name, entity != null ? "tns:" + entity.name() : "xsd:anyType", values.size(), base);
      for (Object each : values) array.appendChild(result(document, "item", entity, each, gidKey, base));
      return array;
    }
    Element element = document.createElementNS(null, name);
    setType(element, base, entity.name());
    NSArray attributes = entity.attributes();
    for (int a = 0; a < attributes.count(); a++) {
      String attribute = ((EOAttribute)attributes.objectAtIndex(a)).name();
      element.appendChild(encode(document, attribute, ((NSMutableDictionary)value).objectForKey(attribute), base));
    }
    element.appendChild(encode(document, gidKey, globalID(entity, (NSMutableDictionary)value), base));
    return element;
  }

  /** An empty SOAP array element of count items of the item type (e.g. "tns:Movie"). */
  private static Element soapArray(Document document, String name, String itemType, int count, String base) {
    Element array = document.createElementNS(null, name);
    array.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tns", base);
    array.setAttributeNS(XSI, "xsi:type", "soapenc:Array");
    array.setAttributeNS(SOAP_ENC, "soapenc:arrayType", itemType + "[" + count + "]");
    return array;
  }

  private static Object argument(Element element) {
    if ("true".equals(element.getAttributeNS(XSI, "nil"))) return null;
    String type = element.getAttributeNS(XSI, "type");
    String localType = type.substring(type.indexOf(':') + 1);
    if (localType.equals(GLOBAL_ID)) return keyGlobalID(element);
    return scalar(localType, element.getTextContent());
  }

  /** The value as the attribute's class, e.g. "1975" for an Integer attribute; others unchanged. */
  private static Object coerce(EOEntity entity, String attributeName, Object value) {
    EOAttribute attribute = entity.attributeNamed(attributeName);
    if (attribute == null) throw new IllegalArgumentException("No attribute " + attributeName + " in " + entity.name());
    String type = xsdTypeOf(attribute).substring(4);
    try {
      if (value instanceof String && !type.equals("string")) return scalar(type, (String)value);
      if (value instanceof Number && type.equals("int")) return Integer.valueOf(((Number)value).intValue());
      if (value instanceof Number && type.equals("decimal")) return new BigDecimal(value.toString());
      if (value != null && type.equals("string")) return value.toString();
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Bad value \"" + value + "\" for " + entity.name() + "." + attributeName);
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static boolean matches(Object rowValue, String operator, Object value) {
    if (operator.equalsIgnoreCase("like") || operator.equalsIgnoreCase("caseInsensitiveLike")) {
      String pattern = ("\\Q" + value + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
      if (operator.equalsIgnoreCase("caseInsensitiveLike")) pattern = "(?is)" + pattern;
      return rowValue != null && String.valueOf(rowValue).matches(pattern);
    }
    if (rowValue == null || value == null) return operator.matches("=|==") ? rowValue == value : operator.matches("!=|<>") && rowValue != value;
    int comparison = rowValue instanceof Number && value instanceof Number
        ? new BigDecimal(rowValue.toString()).compareTo(new BigDecimal(value.toString()))
        : ((Comparable<Object>)rowValue).compareTo(value);
    switch (operator) {
      case "=": case "==": return comparison == 0;
      case "!=": case "<>": return comparison != 0;
      case "<": return comparison < 0;
      case "<=": return comparison <= 0;
      case ">": return comparison > 0;
      case ">=": return comparison >= 0;
      default: throw new IllegalArgumentException("Unknown operator " + operator);
    }
  }

  private static int nextKey(NSMutableArray rows, String key) {
    int max = 0;
    for (int r = 0; r < rows.count(); r++) {
      Object value = ((NSMutableDictionary)rows.objectAtIndex(r)).objectForKey(key);
      if (value instanceof Number) max = Math.max(max, ((Number)value).intValue());
    }
    return max + 1;
  }

  private static EOGlobalID globalID(EOEntity entity, NSMutableDictionary row) {
    NSArray keys = entity.primaryKeyAttributeNames();
    Object[] values = new Object[keys.count()];
    for (int k = 0; k < values.length; k++) values[k] = row.objectForKey(keys.objectAtIndex(k));
    return EOKeyGlobalID.globalIDWithEntityName(entity.name(), values);
  }

  private static NSMutableDictionary rowForGlobalID(EOEntity entity, NSMutableArray rows, Object gid) {
    if (!(gid instanceof EOGlobalID)) throw new IllegalArgumentException("No global ID given (" + gid + ")");
    for (int r = 0; r < rows.count(); r++) {
      NSMutableDictionary row = (NSMutableDictionary)rows.objectAtIndex(r);
      if (globalID(entity, row).equals(gid)) return row;
    }
    throw new IllegalArgumentException("No " + entity.name() + " with key " + java.util.Arrays.toString(((EOKeyGlobalID)gid).keyValues()));
  }
}
