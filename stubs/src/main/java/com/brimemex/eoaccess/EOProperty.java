// Stand-in for the framework's EOProperty: what attributes and relationships of an EOEntity share.
package com.brimemex.eoaccess;

import java.io.Serializable;

public abstract class EOProperty implements Serializable {
  private static final long serialVersionUID = 1L;

  protected String _name;
  protected EOEntity _entity;

  public String name() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  void _setEntity(EOEntity entity) {
    _entity = entity;
  }

  public String toString() {
    return getClass().getSimpleName() + "[" + (_entity == null ? "" : _entity.name() + ".") + _name + "]";
  }
}
