// Stand-in for the server application the assistant connects to (a web-service application run with
// its assistant on), JDK only. Usage:
//   java -cp target/classes stubserver.StubServer <app folder> [port, default 8888] [-WOAllowRapidTurnaround false]
// Listens on 127.0.0.1 and serves the application named after the folder (stubs/server/Movies ->
// Movies.woa) under any path ending in "/<App>.woa":
//   POST <App>.woa/wa/com.brimemex.webservices.generation._WSDirectAction/<action>: body = one
//     Java-serialized object, answer = 200, content-type x-eojavaclient-message, one Java-serialized
//     object (loadEOModel, loadD2WModel, pushD2WModel, saveD2WModel, revertD2WModel, freezeOperation).
//     With "-WOAllowRapidTurnaround false" the assistant is off: every action answers an IllegalStateException.
//   <App>.woa/ws/<rest> (any method): handed to the web services part:
//     public static void stubserver.WebServices.handle(StubServer app, HttpExchange exchange, String rest)
//         throws IOException
//     rest = the path after "/ws/" (the service name); the query (e.g. "wsdl") is in
//     exchange.getRequestURI(). handle() answers the exchange itself (headers, body, close).
//     Live data for it: app.rules() (NSArray of Rule: base rules + assistant rules), app.modelGroup()
//     (EOModelGroup holding the application's EOModel), app.rows(entityName) (NSMutableArray of
//     NSMutableDictionary rows keyed by attribute name, changed in place), app.joinAttribute(entity,
//     relationship).
// Files of the application folder: Model.xml, Rows.xml, BaseRules.xml (never written) and
// AssistantRules.xml (the assistant's rules, author 100; written by saveD2WModel); see StubFiles.
package stubserver;

import com.brimemex.directtoweb.Assignment;
import com.brimemex.directtoweb.D2WContext;
import com.brimemex.directtoweb.Rule;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.webservices.generation._WSDirectAction;
import com.brimemex.webservices.generation._WSRuleModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.w3c.dom.Element;

public class StubServer {
  private static final String _EOJavaClientMimeType = "x-eojavaclient-message";

  private final File _folder;
  private final String _appName;
  private final boolean _assistantEnabled;
  private final NSArray _entityInfos;
  private final EOModelGroup _modelGroup = new EOModelGroup();
  private final Map<String, NSMutableArray> _rows = new HashMap<String, NSMutableArray>();
  private final Map<String, String> _joins = new HashMap<String, String>();
  private final NSArray _baseRules;
  private NSArray _assistantRules;
  private HttpServer _http;

  public StubServer(File appFolder, boolean assistantEnabled) throws Exception {
    _folder = appFolder;
    _appName = appFolder.getCanonicalFile().getName();
    _assistantEnabled = assistantEnabled;
    NSMutableArray infos = new NSMutableArray();
    EOModel model = new EOModel();
    model.setName(_appName);
    Element modelRoot = StubFiles.read(new File(_folder, "Model.xml"));
    Element rowsRoot = StubFiles.read(new File(_folder, "Rows.xml"));
    for (Element e : StubFiles.children(modelRoot, "entity")) {
      infos.addObject(entityInfo(e));
      _rows.put(e.getAttribute("name"), StubFiles.readRows(rowsRoot, e.getAttribute("name"), e));
      for (Element r : StubFiles.children(e, "relationship")) _joins.put(e.getAttribute("name") + "." + r.getAttribute("name"), r.getAttribute("join"));
    }
    _entityInfos = infos;
    // The EOModel is built the way the assistant builds its copy from the loadEOModel answer.
    for (int i = 0; i < infos.count(); i++) {
      NSDictionary info = (NSDictionary) infos.objectAtIndex(i);
      EOEntity entity = new EOEntity();
      entity.setName((String) info.objectForKey("name"));
      NSArray atts = (NSArray) info.objectForKey("attributes");
      for (int a = 0; a < atts.count(); a++) {
        NSDictionary att = (NSDictionary) atts.objectAtIndex(a);
        EOAttribute attribute = new EOAttribute();
        attribute.setName((String) att.objectForKey("name"));
        attribute.setClassName((String) att.objectForKey("className"));
        attribute.setAllowsNull(((Boolean) att.objectForKey("allowsNull")).booleanValue());
        attribute.setValueType((String) att.objectForKey("valueType"));
        entity.addAttribute(attribute);
      }
      model.addEntity(entity);
    }
    for (int i = 0; i < infos.count(); i++) {
      NSDictionary info = (NSDictionary) infos.objectAtIndex(i);
      EOEntity entity = model.entityNamed((String) info.objectForKey("name"));
      NSArray rels = (NSArray) info.objectForKey("relationships");
      for (int r = 0; r < rels.count(); r++) {
        NSDictionary rel = (NSDictionary) rels.objectAtIndex(r);
        NSMutableDictionary plist = new NSMutableDictionary(new Object[] {rel.objectForKey("name"), rel.objectForKey("destination")}, new Object[] {"name", "destination"});
        EORelationship relationship = new EORelationship(plist, entity);
        relationship.setIsMandatory(((Boolean) rel.objectForKey("isMandatory")).booleanValue());
        relationship.setToMany(((Boolean) rel.objectForKey("isToMany")).booleanValue());
        entity.addRelationship(relationship);
      }
      entity.setClassProperties(properties(entity, (NSArray) info.objectForKey("classPropertyNames")));
      entity.setPrimaryKeyAttributes(properties(entity, (NSArray) info.objectForKey("pkAttributeNames")));
    }
    _modelGroup.addModel(model);
    _baseRules = StubFiles.readRules(new File(_folder, "BaseRules.xml"));
    _assistantRules = StubFiles.readRules(assistantRuleFile());
  }

  private static NSMutableArray properties(EOEntity entity, NSArray names) {
    NSMutableArray properties = new NSMutableArray();
    for (int i = 0; i < names.count(); i++) {
      String name = (String) names.objectAtIndex(i);
      Object property = entity.attributeNamed(name) != null ? entity.attributeNamed(name) : entity.relationshipNamed(name);
      if (property != null) properties.addObject(property);
    }
    return properties;
  }

  /** An entity of Model.xml as the dictionary loadEOModel answers (the keys the assistant reads). */
  private static NSDictionary entityInfo(Element e) {
    NSMutableArray atts = new NSMutableArray();
    for (Element a : StubFiles.children(e, "attribute")) {
      atts.addObject(new NSDictionary(new Object[] {a.getAttribute("name"), a.getAttribute("className"),
          Boolean.valueOf(a.getAttribute("allowsNull")), a.getAttribute("valueType")},
          new Object[] {"name", "className", "allowsNull", "valueType"}));
    }
    NSMutableArray rels = new NSMutableArray();
    for (Element r : StubFiles.children(e, "relationship")) {
      rels.addObject(new NSDictionary(new Object[] {r.getAttribute("name"), r.getAttribute("destination"),
          Boolean.valueOf(r.getAttribute("mandatory")), Boolean.valueOf(r.getAttribute("toMany"))},
          new Object[] {"name", "destination", "isMandatory", "isToMany"}));
    }
    return new NSDictionary(new Object[] {e.getAttribute("name"), atts, rels, new NSArray(),
        StubFiles.names(e.getAttribute("classProperties")), StubFiles.names(e.getAttribute("primaryKey"))},
        new Object[] {"name", "attributes", "relationships", "fetchSepcifications", "classPropertyNames", "pkAttributeNames"});
  }

  private File assistantRuleFile() {
    return new File(_folder, "AssistantRules.xml");
  }

  public EOModelGroup modelGroup() {
    return _modelGroup;
  }

  public synchronized NSArray rules() {
    NSMutableArray all = new NSMutableArray(_baseRules);
    all.addObjectsFromArray(_assistantRules);
    return all;
  }

  /** A rule context on the live rules, with the model group under "modelGroup". */
  D2WContext ruleContext() {
    D2WContext context = new D2WContext();
    _WSRuleModel model = new _WSRuleModel();
    model._setRules(rules());
    context._setModel(model);
    context.takeValueForKey(_modelGroup, "modelGroup");
    return context;
  }

  public NSMutableArray rows(String entityName) {
    return _rows.get(entityName);
  }

  /** The joining attribute Model.xml names for the entity's relationship (see StubFiles). */
  public String joinAttribute(String entityName, String relationshipName) {
    return _joins.get(entityName + "." + relationshipName);
  }

  /** Starts listening on 127.0.0.1 (port 0 = any free port); answers the port. */
  public int start(int port) throws IOException {
    _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    _http.createContext("/", this::handle);
    _http.start();
    return _http.getAddress().getPort();
  }

  public void stop() {
    _http.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String marker = "/" + _appName + ".woa/";
      int at = path == null ? -1 : path.indexOf(marker);
      String rest = at < 0 ? "" : path.substring(at + marker.length());
      String prefix = "wa/" + _WSDirectAction.class.getName() + "/";
      if (rest.startsWith("ws/")) {
        WebServices.handle(this, exchange, rest.substring(3));
      } else if (rest.startsWith(prefix) && "POST".equals(exchange.getRequestMethod())) {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object parameter = body.length == 0 ? null : new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
        Object answer = _assistantEnabled ? perform(rest.substring(prefix.length()), parameter)
            : new IllegalStateException("The assistant is off: the application was started with -WOAllowRapidTurnaround false");
        if (answer == null) {
          send(exchange, 404, "text/plain", ("No direct action " + rest).getBytes());
        } else {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(answer);
          }
          send(exchange, 200, _EOJavaClientMimeType, bytes.toByteArray());
        }
      } else {
        send(exchange, 404, "text/plain", ("Not found: " + path).getBytes());
      }
    } catch (Exception e) {
      e.printStackTrace();
      send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
    }
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("content-type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Runs a direct action; null for an unknown one. */
  synchronized Serializable perform(String action, Object parameter) throws Exception {
    switch (action) {
      case "loadEOModel":
        return _entityInfos;
      case "loadD2WModel":
        return rules();
      case "pushD2WModel":
      case "saveD2WModel":
        _assistantRules = assistantRules((NSArray) parameter);
        if (action.equals("saveD2WModel")) StubFiles.writeRules(_assistantRules, assistantRuleFile());
        return Boolean.TRUE;
      case "revertD2WModel":
        _assistantRules = StubFiles.readRules(assistantRuleFile());
        return Boolean.TRUE;
      case "freezeOperation":
        return Boolean.valueOf(freeze((String) ((NSDictionary) parameter).objectForKey("operationName"), (String) ((NSDictionary) parameter).objectForKey("className")));
      default:
        return null;
    }
  }

  /** The rules of the assistant's author among the given ones. */
  private static NSArray assistantRules(NSArray rules) {
    NSMutableArray result = new NSMutableArray();
    for (int i = 0; rules != null && i < rules.count(); i++) {
      if (((Rule) rules.objectAtIndex(i)).author() == _WSRuleModel.WebAssistantAuthor) result.addObject(rules.objectAtIndex(i));
    }
    return result;
  }

  /** Marks a known operation frozen under the class name in the live assistant rules. */
  private boolean freeze(String operationName, String className) {
    D2WContext context = ruleContext();
    NSArray serviceNames = (NSArray) context.valueForKey("serviceNames");
    boolean known = false;
    for (int i = 0; serviceNames != null && i < serviceNames.count(); i++) {
      D2WContext serviceContext = new D2WContext(context);
      serviceContext.takeValueForKey(serviceNames.objectAtIndex(i), "serviceName");
      NSArray names = (NSArray) serviceContext.valueForKey("allOperationNames");
      known |= names != null && names.containsObject(operationName);
    }
    if (!known || className == null) return false;
    NSMutableArray rules = new NSMutableArray();
    for (int i = 0; i < _assistantRules.count(); i++) {
      Rule rule = (Rule) _assistantRules.objectAtIndex(i);
      boolean replaced = rule.rhs().keyPath().equals("isOperationFrozen") || rule.rhs().keyPath().equals("operationClassName");
      if (!(replaced && rule.lhs() instanceof EOKeyValueQualifier && operationName.equals(((EOKeyValueQualifier) rule.lhs()).value()))) rules.addObject(rule);
    }
    EOQualifier lhs = new EOKeyValueQualifier("operationName", EOQualifier.QualifierOperatorEqual, operationName);
    rules.addObject(new Rule(_WSRuleModel.WebAssistantAuthor, lhs, new Assignment("isOperationFrozen", "true")));
    rules.addObject(new Rule(_WSRuleModel.WebAssistantAuthor, lhs, new Assignment("operationClassName", className)));
    _assistantRules = rules;
    return true;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java stubserver.StubServer <app folder> [port] [-WOAllowRapidTurnaround false]");
      System.exit(2);
    }
    boolean enabled = true;
    int port = 8888;
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("-WOAllowRapidTurnaround") && i + 1 < args.length) {
        enabled = !args[++i].matches("(?i)false|no");
      } else {
        port = Integer.parseInt(args[i]);
      }
    }
    StubServer server = new StubServer(new File(args[0]), enabled);
    port = server.start(port);
    System.out.println("Stand-in server: http://localhost:" + port + "/apps/" + server._appName + ".woa"
        + (enabled ? "" : " (assistant off)"));
  }
}
