// Stand-in for the framework's EOFetchSpecification: entity name, qualifier and sort orderings of a fetch
// (serializable, it travels in the server's model description).
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import java.io.Serializable;

public class EOFetchSpecification implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String _entityName;
  private final EOQualifier _qualifier;
  private final NSArray _sortOrderings;

  public EOFetchSpecification(String entityName, EOQualifier qualifier, NSArray sortOrderings) {
    _entityName = entityName;
    _qualifier = qualifier;
    _sortOrderings = sortOrderings;
  }

  public String entityName() {
    return _entityName;
  }

  public String toString() {
    return "EOFetchSpecification(" + _entityName + ", " + _qualifier + ", " + _sortOrderings + ")";
  }
}
