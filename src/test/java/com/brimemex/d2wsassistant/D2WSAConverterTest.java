/*
 * Checks D2WSAConverter in both directions on a small in-memory EOModel and rule model. It
 * converts rules to meta objects registered in an editing context and meta objects back to rules,
 * and it tests the helpers that add and remove public entities of the default service. The fields
 * are built per test instance in declaration order, so server is created from model, rules and ec
 * before each test, and no test sees another's edits. The last test checks directly, through a
 * D2WContext, how the rule engine picks among matching rules.
 */
package com.brimemex.d2wsassistant;

import static org.junit.Assert.*;

import com.brimemex.d2wsassistant.ui.*;
import com.brimemex.directtoweb.*;
import com.brimemex.eoaccess.*;
import com.brimemex.eocontrol.*;
import com.brimemex.foundation.*;
import com.brimemex.webservices.generation._WSRuleModel;
import java.util.TreeSet;
import org.junit.Test;

/** Rules <-> meta objects through D2WSAConverter, as D2WSADocument uses it. */
public class D2WSAConverterTest {
  private final D2WSAConverter conv = new D2WSAConverter();
  private final EOModel model = model();
  private final _WSRuleModel rules = rules();
  private final EOEditingContext ec = new EOEditingContext();
  /**
   * Must stay below model, rules and ec, which field initialisation fills in first.
   */
  private final D2WSAServer server = (D2WSAServer) conv.createMetaObjectsInEditingContext(model, rules, ec);

  static NSArray a(Object... o) { return new NSArray(o); }

  /**
   * Turns key/value pairs into equality qualifiers: one pair gives a single qualifier, more give
   * an AND, so q("serviceName", "Custom", "operationName", "findMovies") is an AND of two. An odd
   * count throws ArrayIndexOutOfBoundsException at the last key.
   */
  static EOQualifier q(String... kv) {
    NSMutableArray parts = new NSMutableArray();
    for (int i = 0; i < kv.length; i += 2) parts.addObject(new EOKeyValueQualifier(kv[i], EOQualifier.QualifierOperatorEqual, kv[i + 1]));
    return parts.count() == 1 ? (EOQualifier) parts.objectAtIndex(0) : new EOAndQualifier(parts);
  }

  /**
   * A rule whose right-hand side assigns value to key; author is the rule's priority, which the
   * last test shows outranks specificity.
   */
  static Rule r(int author, EOQualifier lhs, String key, Object value) { return new Rule(author, lhs, new Assignment(key, value)); }

  static EOModel model() {
    EOModel m = new EOModel();
    // Movie has title and year and Studio has name; Movie gets a to-one studio, and Studio a
    // to-many movies.
    EOEntity movie = entity(m, "Movie", "title", "year"), studio = entity(m, "Studio", "name");
    relationship(movie, "studio", "Studio", false, "title", "year");
    relationship(studio, "movies", "Movie", true, "name");
    return m;
  }

  static EOEntity entity(EOModel m, String name, String... attributes) {
    EOEntity e = new EOEntity();
    e.setName(name);
    for (String n : attributes) {
      EOAttribute at = new EOAttribute();
      at.setName(n);
      at.setClassName("java.lang.String");
      e.addAttribute(at);
    }
    m.addEntity(e);
    return e;
  }

  static void relationship(EOEntity e, String name, String destination, boolean toMany, String... attributes) {
    NSMutableDictionary plist = new NSMutableDictionary();
    plist.setObjectForKey(name, "name");
    plist.setObjectForKey(destination, "destination");
    // Built from a property list holding only name and destination.
    EORelationship rel = new EORelationship(plist, e);
    rel.setToMany(toMany);
    e.addRelationship(rel);
    NSMutableArray cp = new NSMutableArray();
    for (String n : attributes) cp.addObject(e.attributeNamed(n));
    cp.addObject(rel);
    // Replaces the whole class property list with the given attributes plus the relationship, so
    // each entity can take only one such call.
    e.setClassProperties(cp);
  }

  /** Base rules (author 0/50) and the assistant's rules (author 100). */
  static _WSRuleModel rules() {
    NSMutableArray b = new NSMutableArray();
    // Only these four tasks get an assistantTaskName, matching the four D2WSATask objects counted
    // in createMetaObjectsInEditingContext.
    for (String t : new String[] {"search", "insert", "update", "delete"}) b.addObject(r(0, q("task", t), "assistantTaskName", t));
    for (String o : new String[] {"=", "like"}) b.addObject(r(0, q("operatorName", o), "assistantComparisonKey", o));
    // Makes "=" the default operator.
    b.addObject(r(0, q("operatorName", "="), "isDefaultOperator", "true"));
    b.addObject(r(0, q("serviceName", "Default"), "isDefaultService", "true"));
    Object[] defaults = {"gidArgumentKey", "gid", "unspecifiedArgumentKey", "*", "isDefaultService", "false",
        "isServiceEnabled", "true", "isTransactionEnabled", "false", "isOperationEnabled", "false", "isOperationFrozen", "false",
        "returnsSOAPStruct", "false", "serviceNames", a("Default"), "operationNames", a(), "publicEntityNames", a(),
        "argumentKeys", a(), "outputPartNames", a()};
    // Defaults with no condition at author 0, so any matching rule with a higher author overrides
    // them.
    for (int i = 0; i < defaults.length; i += 2) b.addObject(r(0, null, (String) defaults[i], defaults[i + 1]));
    // Computed values for default operations at author 50, above the plain defaults for the same
    // keys.
    for (String k : new String[] {"allOperationNames", "task", "entityName", "argumentKeys", "outputPartNames"}) b.addObject(new Rule(50, null, new DefaultOperationAssignment(k)));
    // The assistant's own rules at author 100: two services, Movie public in Default, and Custom
    // listing findMovies and orphan.
    b.addObject(r(100, null, "serviceNames", a("Default", "Custom")));
    b.addObject(r(100, q("serviceName", "Default"), "publicEntityNames", a("Movie")));
    b.addObject(r(100, q("serviceName", "Custom"), "operationNames", a("findMovies", "orphan")));
    // Enables findMovies only when the service is Custom and the task is search.
    b.addObject(r(100, q("serviceName", "Custom", "operationName", "findMovies", "task", "search"), "isOperationEnabled", "true"));
    Object[] op = {"task", "search", "entityName", "Movie", "argumentKeys", a("movieTitle"), "outputPartNames", a("title", "studio.name")};
    for (int i = 0; i < op.length; i += 2) b.addObject(r(100, q("operationName", "findMovies"), (String) op[i], op[i + 1]));
    // The argument key movieTitle maps to the title attribute and is compared with like.
    b.addObject(r(100, q("operationName", "findMovies", "propertyKey", "movieTitle"), "translatedAttributeName", "title"));
    b.addObject(r(100, q("operationName", "findMovies", "propertyKey", "movieTitle"), "comparisonKey", "like"));
    // orphan's task "report" has no assistantTaskName rule, and errorPaths expects no orphan
    // operation to be created.
    b.addObject(r(100, q("operationName", "orphan"), "task", "report"));
    b.addObject(r(100, q("operationName", "orphan"), "entityName", "Movie"));
    _WSRuleModel m = new _WSRuleModel();
    m._setRules(b);
    return m;
  }

  static D2WSAService service(D2WSAServer s, String name) {
    for (Object o : s.services()) if (name.equals(((D2WSAService) o).serviceName())) return (D2WSAService) o;
    return null;
  }

  static D2WSAOperation operation(D2WSAService s, String name) {
    for (Object o : s.operations()) if (name.equals(((D2WSAOperation) o).operationName())) return (D2WSAOperation) o;
    return null;
  }

  static String names(D2WSAService s) {
    TreeSet<String> set = new TreeSet<>();
    // A TreeSet, so the result is sorted and independent of operation order.
    for (Object o : s.operations()) set.add(((D2WSAOperation) o).operationName());
    return set.toString();
  }

  /** Services, their flags, operations and parameters, in a stable text. */
  static String signature(D2WSAServer s) {
    TreeSet<String> set = new TreeSet<>();
    for (Object o : s.services()) {
      D2WSAService sv = (D2WSAService) o;
      for (Object p : sv.operations()) {
        D2WSAOperation op = (D2WSAOperation) p;
        // Parts are joined without separators; only equality of the whole sorted set is compared.
        set.add(sv.serviceName() + sv.enabled() + sv.isDefault() + op.operationName() + op.isDefault() + op.task().taskName()
            + op.argumentKeys() + op.arguments().valueForKey("operatorName") + op.resultKeys());
      }
    }
    return set.toString();
  }

  static int count(EOEditingContext ec, Class<?> c) {
    int n = 0;
    for (Object o : ec.registeredObjects()) if (c.isInstance(o)) n++;
    return n;
  }

  /**
   * Returns the value of the first rule for key whose left-hand side text contains lhsPart,
   * matched as a substring. Returns null when nothing matches, which proves a rule is absent.
   */
  static Object rhs(NSArray rules, String lhsPart, String key) {
    for (Object o : rules) {
      Rule rule = (Rule) o;
      if (key.equals(rule.rhs().keyPath()) && String.valueOf(rule.lhs()).contains(lhsPart)) return rule.rhs().value();
    }
    return null;
  }

  @Test
  public void createMetaObjectsInEditingContext() {
    D2WSAService def = service(server, "Default"), custom = service(server, "Custom");
    assertEquals(2, server.services().count());
    assertEquals(Boolean.TRUE, def.isDefault());
    // Public entity Movie yields the four generated operations, each named task plus entity.
    assertEquals("[deleteMovie, insertMovie, searchMovie, updateMovie]", names(def));
    D2WSAOperation update = operation(def, "updateMovie");
    assertEquals(Boolean.TRUE, update.isDefault());
    // updateMovie takes gid and then the class-property attributes; the studio relationship is
    // left out.
    assertEquals(a("gid", "title", "year"), update.argumentKeys());
    assertEquals(a("title", "year"), update.resultKeys());
    assertEquals("[findMovies]", names(custom));
    D2WSAOperation find = operation(custom, "findMovies");
    assertEquals(Boolean.FALSE, find.isDefault());
    // Custom's one function is enabled by the author 100 rule.
    assertEquals(Boolean.TRUE, ((D2WSAFunction) custom.functions().objectAtIndex(0)).enabled());
    D2WSAInputParameter arg = (D2WSAInputParameter) find.arguments().objectAtIndex(0);
    assertEquals("movieTitle", arg.displayPublicName());
    assertEquals("title", arg.propertyName());
    assertEquals("like", arg.operatorName());
    assertEquals(a("title", "studio.name"), find.resultKeys());
    // studio.name is a key-path property that starts at Movie and is registered in ec.
    D2WSAProperty keyPath = (D2WSAProperty) ((D2WSAOutputParameter) find.results().objectAtIndex(1)).property();
    assertEquals("Movie", keyPath.entity().name());
    assertTrue(ec.registeredObjects().containsObject(keyPath));
    assertTrue(ec.registeredObjects().containsObject(server));
    // Four tasks from the base rules, two operators, and five operations: the four generated for
    // Movie plus findMovies.
    assertEquals(4, count(ec, D2WSATask.class));
    assertEquals(2, count(ec, D2WSAOperator.class));
    assertEquals(5, count(ec, D2WSAOperation.class));
  }

  @Test
  public void d2wModelFromMetaObjectsRenamesDisablesPrunesAndRoundTrips() {
    D2WSAService custom = service(server, "Custom");
    operation(custom, "findMovies").setOperationName("searchFilms");
    custom.disableService();
    // Rules written back from the edited meta objects, given the original models.
    _WSRuleModel out = conv.d2wModelFromMetaObjects(server, model, rules);
    NSArray mine = out._webAssistantRulesForSave();
    // The renamed operation carries its task and comparison rules under the new name, and none
    // remain under the old name.
    assertEquals("search", rhs(mine, "searchFilms", "task"));
    assertEquals("like", rhs(mine, "searchFilms", "comparisonKey"));
    assertNull(rhs(mine, "findMovies", "task"));
    // Only the disabled service gets an isServiceEnabled rule; Default, still enabled, gets none.
    assertEquals("false", rhs(mine, "Custom", "isServiceEnabled"));
    assertNull(rhs(mine, "Default", "isServiceEnabled"));
    // The generated default operations write neither task nor enabled rules.
    assertNull(rhs(mine, "searchMovie", "task"));
    assertNull(rhs(mine, "searchMovie", "isOperationEnabled"));
    EOEditingContext ec2 = new EOEditingContext();
    // Loading the written rules into a new editing context gives the same services, flags,
    // operations and parameters.
    assertEquals(signature(server), signature((D2WSAServer) conv.createMetaObjectsInEditingContext(model, out, ec2)));
  }

  @Test
  public void refreshAndRemovePublicEntityOfDefaultService() {
    D2WSAService def = service(server, "Default");
    D2WSAEntity studio = null;
    for (Object o : ec.registeredObjects()) if (o instanceof D2WSAEntity && "Studio".equals(((D2WSAEntity) o).name())) studio = (D2WSAEntity) o;
    // Studio is added before the refresh, which then generates its four operations next to
    // Movie's.
    def.addToPublicEntities(studio);
    conv.refreshDefaultServiceWithNewPublicEntities(def, ec, model, rules);
    assertEquals("[deleteMovie, deleteStudio, insertMovie, insertStudio, searchMovie, searchStudio, updateMovie, updateStudio]", names(def));
    D2WSAOperation searchStudio = operation(def, "searchStudio");
    assertEquals(Boolean.TRUE, searchStudio.isDefault());
    // searchStudio takes only name, Studio's one attribute.
    assertEquals(a("name"), searchStudio.argumentKeys());
    conv.removePublicEntityFromDefaultService(studio, def, ec);
    assertEquals("[deleteMovie, insertMovie, searchMovie, updateMovie]", names(def));
    // Removal also unregisters the generated operations from the editing context.
    assertFalse(ec.registeredObjects().containsObject(searchStudio));
  }

  @Test
  public void errorPaths() {
    D2WSAService custom = service(server, "Custom");
    // Both helpers throw IllegalArgumentException when given a service that is not the default.
    assertThrows(IllegalArgumentException.class, () -> conv.refreshDefaultServiceWithNewPublicEntities(custom, ec, model, rules));
    D2WSAEntity movie = (D2WSAEntity) operation(custom, "findMovies").entity();
    assertThrows(IllegalArgumentException.class, () -> conv.removePublicEntityFromDefaultService(movie, custom, ec));
    // No registered operation is named orphan.
    for (Object o : ec.registeredObjects()) assertFalse(o instanceof D2WSAOperation && "orphan".equals(((D2WSAOperation) o).operationName()));
    assertEquals(1, custom.functions().count());
  }

  @Test
  public void ruleEnginePrioritySpecificityAndInferredLhs() {
    _WSRuleModel m = new _WSRuleModel();
    m._setRules(a(r(0, q("operationName", "op", "propertyKey", "p"), "k", "specific, low author"), r(5, null, "k", "general"),
        r(5, q("task", "search"), "k", "more specific"), r(0, q("operationName", "op"), "task", "search")));
    D2WContext c = new D2WContext();
    c._setModel(m);
    c.takeValueForKey("op", "operationName");
    c.setPropertyKey("p");
    // With operationName op and propertyKey p, task is inferred as search. The author 5 rules
    // outrank the author 0 rule however specific it is, and of those, the one also conditioned on
    // task wins, giving "more specific".
    assertEquals("more specific", c.valueForKey("k"));
    c.takeValueForKey("insert", "task");
    // With task insert that rule no longer matches, so the unconditional author 5 rule beats the
    // more specific author 0 rule.
    assertEquals("general", c.valueForKey("k"));
  }
}
