// Stand-in for the framework's EOFormController: shows one object (selectedObject(), set with
// _setObject) in the widget controllers below it, up to the next form. Text fields there without a
// display group get the form's display group; check boxes, pop-ups and value labels read and write
// their valueKey key path of the object. Settings: entityName (the entity it shows).
package com.brimemex.eogeneration;

import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.eoapplication.EOController;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eointerface.EODisplayGroup;
import com.brimemex.foundation.NSArray;

public class EOFormController extends EOComponentController {
  private String _entityName;
  private Object _object;
  private final EODisplayGroup _displayGroup = new EODisplayGroup();

  public EOFormController() {
    super();
  }

  public EOFormController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  public void setEntityName(String entityName) {
    _entityName = entityName;
  }

  public String entityName() {
    return _entityName;
  }

  public Object selectedObject() {
    return _object;
  }

  /** Shows the object (null: none) and refreshes the widgets below. */
  public void _setObject(Object object) {
    endEditing();
    _object = object;
    _displayGroup.setObjectArray(object != null ? new NSArray(object) : NSArray.EmptyArray);
    _displayGroup.setSelectedObject(object);
    if (hasComponent()) _updateUserInterfaceInSubtree();
  }

  // This stand-in keeps no per-task or edited state (nothing asks for it), so both have nothing to do.
  public void prepareForNewTask(boolean flag) {
  }

  public void setEdited(boolean edited) {
  }

  /** The form's text fields show its object through the form's display group. */
  private void _shareDisplayGroup(EOController controller) {
    NSArray subcontrollers = controller.subcontrollers();
    for (int i = 0; i < subcontrollers.count(); i++) {
      EOController c = (EOController) subcontrollers.objectAtIndex(i);
      if (c instanceof EOTextFieldController && ((EOTextFieldController) c).displayGroup() == null) ((EOTextFieldController) c).setDisplayGroup(_displayGroup);
      if (!(c instanceof EOFormController)) _shareDisplayGroup(c);
    }
  }

  public void addSubcontroller(EOController controller) {
    super.addSubcontroller(controller);
    _shareDisplayGroup(this);
  }

  protected void connectionWasEstablished() {
    _shareDisplayGroup(this);
    super.connectionWasEstablished();
  }
}
