// Stand-in for the framework's EOModelGroup: the models searched together for an entity by name.
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import java.io.Serializable;

public class EOModelGroup implements Serializable {
  private static final long serialVersionUID = 1L;

  private final NSMutableArray _models = new NSMutableArray();

  public EOModelGroup() {
  }

  public NSArray models() {
    return _models.immutableClone();
  }

  public void addModel(EOModel model) {
    model._setModelGroup(this);
    _models.addObject(model);
  }

  /** The first entity of that name in the group's models, or null. */
  public EOEntity entityNamed(String name) {
    for (Object m : _models) {
      EOEntity e = ((EOModel) m).entityNamed(name);
      if (e != null) return e;
    }
    return null;
  }

  public String toString() {
    return "EOModelGroup" + _models;
  }
}
