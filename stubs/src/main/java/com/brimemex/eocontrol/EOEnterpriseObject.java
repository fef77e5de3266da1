// Stand-in for the framework's EOEnterpriseObject: what an object managed by an editing context offers.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;

public interface EOEnterpriseObject extends NSKeyValueCoding {

  Object storedValueForKey(String key);

  void takeStoredValueForKey(Object value, String key);

  /** Name of the object's entity (for the assistant's records: the meta entity name, e.g. "D2WSAService"). */
  String entityName();

  EOClassDescription classDescription();

  EOEditingContext editingContext();

  /** Stored values by key (null shown as NSKeyValueCoding.NullValue, to-many arrays copied). */
  NSDictionary snapshot();

  /** Call before changing the object; tells its editing context. */
  void willChange();

  void awakeFromInsertion(EOEditingContext editingContext);

  void addObjectToPropertyWithKey(Object object, String key);

  void removeObjectFromPropertyWithKey(Object object, String key);

  void addObjectToBothSidesOfRelationshipWithKey(Object object, String key);

  void removeObjectFromBothSidesOfRelationshipWithKey(Object object, String key);
}
