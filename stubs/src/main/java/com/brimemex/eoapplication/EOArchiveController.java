// Stand-in for the framework's EOArchiveController: a component controller built from a view whose
// own values (its keys) are shown by widgets through controllerDisplayGroup(), a display group holding
// just this controller.
package com.brimemex.eoapplication;

import com.brimemex.eointerface.EODisplayGroup;
import com.brimemex.foundation.NSArray;

public class EOArchiveController extends EOComponentController {
  private EODisplayGroup _controllerDisplayGroup;

  public EOArchiveController() {
    super();
  }

  public EOArchiveController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  public EODisplayGroup controllerDisplayGroup() {
    if (_controllerDisplayGroup == null) {
      _controllerDisplayGroup = new EODisplayGroup();
      _controllerDisplayGroup.setObjectArray(new NSArray(this));
      _controllerDisplayGroup.setSelectedObject(this);
    }
    return _controllerDisplayGroup;
  }
}
