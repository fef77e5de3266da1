// Stand-in for the framework's EOTitlesController: base of the controllers that show a list of
// candidate objects ("titles") of an entity, and the lookup of all such objects in an editing context.
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public abstract class EOTitlesController extends EOComponentController {

  public EOTitlesController() {
  }

  public EOTitlesController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  /** The registered (not deleted) objects of the entity, in the order they were inserted. */
  public static NSArray _objectsInEditingContextWithEntityName(EOEditingContext editingContext, String entityName) {
    NSMutableArray objects = new NSMutableArray();
    if (editingContext != null && entityName != null)
      for (Object o : editingContext.registeredObjects())
        if (o instanceof EOEnterpriseObject && entityName.equals(((EOEnterpriseObject) o).entityName())) objects.addObject(o);
    return objects;
  }
}
