// Stand-in for the framework's EOClassDescription: what the editing context and records know about an entity
// (class, attributes, to-one and to-many relationships, inverses, delete rules). The assistant's meta model
// is read from the resource D2WSA.xml through the class loader, in this form:
//   <model>
//     <entity name="D2WSAService" class="com.brimemex.d2wsassistant.ui.D2WSAService">
//       <attribute name="serviceName"/>
//       <toOne name="server" destination="D2WSAServer" inverse="services"/>
//       <toMany name="functions" destination="D2WSAFunction" inverse="service" deleteRule="cascade"/>
//     </entity>
//   </model>
// deleteRule is "nullify" (default: the inverse side lets go of the deleted object), "cascade" or "noAction";
// derived="true" marks a relationship the class computes itself (no array at insert, no delete rule).
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EOClassDescription {
  public static final int DeleteRuleNullify = 0;
  public static final int DeleteRuleCascade = 1;
  public static final int DeleteRuleNoAction = 3;

  public static final String MetaModelResource = "D2WSA.xml";

  /** One relationship of an entity. */
  public static final class Relationship {
    public final String name;
    public final String destination;
    public final boolean toMany;
    public final String inverse;
    public final int deleteRule;
    public final boolean derived;

    public Relationship(String name, String destination, boolean toMany, String inverse, int deleteRule, boolean derived) {
      this.name = name;
      this.destination = destination;
      this.toMany = toMany;
      this.inverse = inverse;
      this.deleteRule = deleteRule;
      this.derived = derived;
    }
  }

  private static Map<String, EOClassDescription> _descriptions;

  private final String _entityName;
  private final String _className;
  private final NSMutableArray _attributeKeys = new NSMutableArray();
  private final Map<String, Relationship> _relationships = new LinkedHashMap<>();

  public EOClassDescription(String entityName, String className) {
    _entityName = entityName;
    _className = className;
  }

  private static synchronized Map<String, EOClassDescription> descriptions() {
    if (_descriptions == null) {
      _descriptions = new LinkedHashMap<>();
      ClassLoader loader = EOClassDescription.class.getClassLoader();
      try (InputStream in = loader.getResourceAsStream(MetaModelResource)) {
        if (in != null) {
          Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
          for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("entity")) _read((Element) n);
          }
        }
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read the meta model " + MetaModelResource, e);
      }
    }
    return _descriptions;
  }

  private static void _read(Element e) {
    EOClassDescription d = new EOClassDescription(e.getAttribute("name"), e.getAttribute("class"));
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) continue;
      Element p = (Element) n;
      String name = p.getAttribute("name");
      if (p.getTagName().equals("attribute")) {
        d._attributeKeys.addObject(name);
      } else {
        String rule = p.getAttribute("deleteRule");
        int deleteRule = rule.equals("cascade") ? DeleteRuleCascade : rule.equals("noAction") ? DeleteRuleNoAction : DeleteRuleNullify;
        String inverse = p.getAttribute("inverse");
        d._relationships.put(name, new Relationship(name, p.getAttribute("destination"), p.getTagName().equals("toMany"),
            inverse.isEmpty() ? null : inverse, deleteRule, "true".equals(p.getAttribute("derived"))));
      }
    }
    _descriptions.put(d._entityName, d);
  }

  public static EOClassDescription classDescriptionForEntityName(String entityName) {
    return entityName == null ? null : descriptions().get(entityName);
  }

  /** The description naming this class or its nearest superclass, else the one whose entity name is a class's simple name. */
  public static EOClassDescription classDescriptionForClass(Class<?> c) {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (EOClassDescription d : descriptions().values()) {
        if (d._className.equals(k.getName())) return d;
      }
    }
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      EOClassDescription d = descriptions().get(k.getSimpleName());
      if (d != null) return d;
    }
    return null;
  }

  public String entityName() {
    return _entityName;
  }

  /** A new, not yet inserted instance of the entity's class. */
  public EOEnterpriseObject createInstance() {
    try {
      return (EOEnterpriseObject) Class.forName(_className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create an instance of " + _className, e);
    }
  }

  public NSArray attributeKeys() {
    return _attributeKeys.immutableClone();
  }

  private NSArray _relationshipKeys(boolean toMany) {
    NSMutableArray keys = new NSMutableArray();
    for (Relationship r : _relationships.values()) if (r.toMany == toMany) keys.addObject(r.name);
    return keys;
  }

  public NSArray toOneRelationshipKeys() {
    return _relationshipKeys(false);
  }

  public NSArray toManyRelationshipKeys() {
    return _relationshipKeys(true);
  }

  /** The relationship of that name, or null. */
  public Relationship relationshipNamed(String key) {
    return _relationships.get(key);
  }

  public EOClassDescription classDescriptionForDestinationKey(String key) {
    Relationship r = _relationships.get(key);
    return r == null ? null : classDescriptionForEntityName(r.destination);
  }

  /**
   * Applies the delete rules of a deleted object: cascade deletes the destinations in the editing context,
   * nullify takes the object out of each destination's inverse relationship.
   */
  public void propagateDeleteForObject(EOEnterpriseObject object, EOEditingContext editingContext) {
    for (Relationship r : _relationships.values()) {
      if (r.derived || r.deleteRule == DeleteRuleNoAction) continue;
      Object value = object.storedValueForKey(r.name);
      if (value == null) continue;
      NSArray destinations = r.toMany ? new NSArray((NSArray) value) : new NSArray(value);
      for (Object d : destinations) {
        if (!(d instanceof EOEnterpriseObject)) continue;
        if (r.deleteRule == DeleteRuleCascade) {
          editingContext.deleteObject((EOEnterpriseObject) d);
        } else if (r.inverse != null) {
          ((EOEnterpriseObject) d).removeObjectFromPropertyWithKey(object, r.inverse);
        }
      }
    }
  }

  public String toString() {
    return "EOClassDescription[" + _entityName + "]";
  }
}
