// Stand-in for the framework's EORelationship: a named link from an entity to a destination entity, built from
// a plist dictionary with the keys "name" and "destination"; the destination resolves through the model.
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSDictionary;

public class EORelationship extends EOProperty {
  private static final long serialVersionUID = 1L;

  private final String _destinationName;
  private boolean _toMany;

  public EORelationship(NSDictionary plist, EOEntity owner) {
    _name = (String) plist.objectForKey("name");
    _destinationName = (String) plist.objectForKey("destination");
    _entity = owner;
  }

  public String destinationEntityName() {
    return _destinationName;
  }

  /** The destination entity from the owner's model (or its model group); null when it cannot be found. */
  public EOEntity destinationEntity() {
    if (_destinationName == null || _entity == null || _entity.model() == null) return null;
    EOModel model = _entity.model();
    EOEntity e = model.entityNamed(_destinationName);
    if (e == null && model.modelGroup() != null) e = model.modelGroup().entityNamed(_destinationName);
    return e;
  }

  public void setToMany(boolean toMany) {
    _toMany = toMany;
  }

  public boolean isToMany() {
    return _toMany;
  }

  // The mandatory flag is read by nobody (the assistant's own keys come from the meta model), so it is not kept.

  public void setIsMandatory(boolean mandatory) {
  }
}
