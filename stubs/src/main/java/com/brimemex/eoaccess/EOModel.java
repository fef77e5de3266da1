// Stand-in for the framework's EOModel: a named set of entities.
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import java.io.Serializable;

public class EOModel implements Serializable {
  private static final long serialVersionUID = 1L;

  private String _name;
  private EOModelGroup _modelGroup;
  private final NSMutableArray _entities = new NSMutableArray();

  public EOModel() {
  }

  public void setName(String name) {
    _name = name;
  }

  public EOModelGroup modelGroup() {
    return _modelGroup;
  }

  void _setModelGroup(EOModelGroup modelGroup) {
    _modelGroup = modelGroup;
  }

  public NSArray entities() {
    return _entities.immutableClone();
  }

  /**
   * Accepts an entity whose name is already taken, where the framework's EOModel throws;
   * entityNamed then gives the first match.
   */
  public void addEntity(EOEntity entity) {
    entity._setModel(this);
    _entities.addObject(entity);
  }

  public EOEntity entityNamed(String name) {
    for (Object e : _entities) if (java.util.Objects.equals(((EOEntity) e).name(), name)) return (EOEntity) e;
    return null;
  }

  public String toString() {
    return "EOModel[" + _name + "]";
  }
}
