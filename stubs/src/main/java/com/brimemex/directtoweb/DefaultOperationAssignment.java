// Stand-in helper (shared by the assistant and the stand-in server) for the framework's built-in
// default operations of the default web service: an Assignment whose value is computed from the
// context when the rule fires.
//
// The default service (the one whose "isDefaultService" is true) offers one default operation per
// task (every "assistantTaskName" value) for each of its "publicEntityNames"; the operation is
// named <task><EntityName>, e.g. "searchMovie". What each key gives:
//   allOperationNames  (context has serviceName) the service's "operationNames", plus, for the
//                      default service, its default operations; never null.
//   task, entityName   (context has operationName) for a default operation: its task / entity name.
//   argumentKeys       for a default operation, from the EO entity in "modelGroup":
//                      search/insert: the attribute class properties; update: "gidArgumentKey"
//                      then the attributes; delete: "gidArgumentKey".
//   outputPartNames    for a default operation: the attribute class properties (delete: none).
// For anything else fire() answers null, so the next best rule for the key answers instead.
// Base rules use it as one axiom per key (e.g. new Rule(50, null, new DefaultOperationAssignment("task"))),
// above the plain defaults; the context must hold the EOModelGroup under "modelGroup".
package com.brimemex.directtoweb;

import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EOProperty;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.webservices.generation._WSRuleUtilities;

import java.util.Vector;

public class DefaultOperationAssignment extends Assignment {
  private static final long serialVersionUID = 1L;

  /** Guards against a default operation being computed while another one is being computed. */
  private static final ThreadLocal<Boolean> _firing = new ThreadLocal<Boolean>();

  public DefaultOperationAssignment(String keyPath) {
    super(keyPath, null);
  }

  public Object fire(D2WContext context) {
    if (_firing.get() != null) return null;
    _firing.set(Boolean.TRUE);
    try {
      String key = keyPath();
      if ("allOperationNames".equals(key)) return allOperationNames(context);
      String[] taskAndEntity = defaultOperation(context, (String) context.valueForKey("operationName"));
      if (taskAndEntity == null) return null;
      if ("task".equals(key)) return taskAndEntity[0];
      if ("entityName".equals(key)) return taskAndEntity[1];
      if ("argumentKeys".equals(key)) return argumentKeys(context, taskAndEntity[0], taskAndEntity[1]);
      if ("outputPartNames".equals(key)) return "delete".equals(taskAndEntity[0]) ? NSArray.EmptyArray : attributeNames(context, taskAndEntity[1]);
      return null;
    } finally {
      _firing.remove();
    }
  }

  public String toString() {
    return keyPath() + " = <default operations>";
  }

  private static int count(NSArray a) {
    return a == null ? 0 : a.count();
  }

  private static NSArray allOperationNames(D2WContext context) {
    NSMutableArray names = new NSMutableArray();
    NSArray operationNames = (NSArray) context.valueForKey("operationNames");
    for (int i = 0; i < count(operationNames); i++) names.addObject(operationNames.objectAtIndex(i));
    if (_WSRuleUtilities.booleanValueForObject(context.valueForKey("isDefaultService"))) {
      NSArray entityNames = (NSArray) context.valueForKey("publicEntityNames");
      Vector tasks = context.inferAllPossibleValuesForKey("assistantTaskName");
      for (int i = 0; i < count(entityNames); i++) {
        for (int j = 0; j < tasks.size(); j++) {
          String name = tasks.elementAt(j) + (String) entityNames.objectAtIndex(i);
          if (!names.containsObject(name)) names.addObject(name);
        }
      }
    }
    return names;
  }

  /** {task, entity name} when operationName is a default operation of the default service. */
  private static String[] defaultOperation(D2WContext context, String operationName) {
    if (operationName == null) return null;
    D2WContext serviceContext = new D2WContext(context);
    String[] cleared = {"operationName", "task", "entity", "propertyKey"};
    for (int i = 0; i < cleared.length; i++) serviceContext.takeValueForKey(null, cleared[i]);
    NSArray serviceNames = (NSArray) context.valueForKey("serviceNames");
    for (int s = 0; s < count(serviceNames); s++) {
      serviceContext.takeValueForKey(serviceNames.objectAtIndex(s), "serviceName");
      if (!_WSRuleUtilities.booleanValueForObject(serviceContext.valueForKey("isDefaultService"))) continue;
      NSArray custom = (NSArray) serviceContext.valueForKey("operationNames");
      if (custom != null && custom.containsObject(operationName)) return null;
      NSArray entityNames = (NSArray) serviceContext.valueForKey("publicEntityNames");
      Vector tasks = context.inferAllPossibleValuesForKey("assistantTaskName");
      for (int i = 0; i < count(entityNames); i++) {
        for (int j = 0; j < tasks.size(); j++) {
          if (operationName.equals(tasks.elementAt(j) + (String) entityNames.objectAtIndex(i))) {
            return new String[] {(String) tasks.elementAt(j), (String) entityNames.objectAtIndex(i)};
          }
        }
      }
      return null;
    }
    return null;
  }

  private static NSArray argumentKeys(D2WContext context, String task, String entityName) {
    String gid = (String) context.valueForKey("gidArgumentKey");
    if ("delete".equals(task)) return gid == null ? NSArray.EmptyArray : new NSArray(new Object[] {gid});
    NSArray attributes = attributeNames(context, entityName);
    if (!"update".equals(task)) return attributes;
    NSMutableArray keys = new NSMutableArray();
    if (gid != null) keys.addObject(gid);
    for (int i = 0; i < count(attributes); i++) keys.addObject(attributes.objectAtIndex(i));
    return keys;
  }

  /** Names of the entity's class properties that are not relationships, in model order. */
  private static NSArray attributeNames(D2WContext context, String entityName) {
    NSMutableArray names = new NSMutableArray();
    EOModelGroup modelGroup = (EOModelGroup) context.valueForKey("modelGroup");
    EOEntity entity = modelGroup == null ? null : modelGroup.entityNamed(entityName);
    NSArray properties = entity == null ? null : entity.classProperties();
    for (int i = 0; i < count(properties); i++) {
      Object property = properties.objectAtIndex(i);
      if (!(property instanceof EORelationship)) names.addObject(((EOProperty) property).name());
    }
    return names;
  }
}
