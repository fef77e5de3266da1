// Stand-in for the framework's EOComponentController: a controller that shows a Swing component.
//
// Rules other stand-ins build on:
// - component() builds the component once through generateComponent(); a subclass that shows its own
//   widget calls setComponent(..) there. The default builds a JPanel holding the components of the
//   component subcontrollers, laid out by the "layout" setting: "column" (default), "row", "split"
//   (first two side by side in a split pane) or "switch" (one at a time: showInSupercontroller(), which
//   also connects the shown one).
//   A "label" setting on a subcontroller of a column becomes a titled border (labelled="false" skips it);
//   in a column, single-line rows keep their height.
// - setSubcontrollerArea(area) makes subcontrollers added later go into that area.
// - Windows call _updateUserInterface() on every component controller when an event ended and
//   something changed; startListeningToWidget()/stopListeningToWidget() run when the connection is
//   established/broken. All three are protected hooks that subclasses override.
// - Window controllers (EOWindowController, dialogs) are never embedded in a supercontroller's panel.
package com.brimemex.eoapplication;

import com.brimemex.foundation.NSArray;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class EOComponentController extends EOController {
  private JComponent _component;
  private JComponent _subcontrollerArea;
  private String _layout = "column";
  private String _label;
  private boolean _labelled = true;
  private boolean _shownInSwitch;

  public EOComponentController() {
    super();
  }

  public EOComponentController(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
  }

  // ---- settings

  public void setLayout(String layout) {
    _layout = layout;
  }

  public void setLabel(String label) {
    _label = label;
  }

  public String label() {
    return _label != null ? _label : _derivedLabel();
  }

  protected String _derivedLabel() {
    return null;
  }

  public void setLabelled(boolean labelled) {
    _labelled = labelled;
  }

  // ---- component

  public JComponent component() {
    if (_component == null) generateComponent();
    return _component;
  }

  public boolean hasComponent() {
    return _component != null;
  }

  public void setComponent(JComponent component) {
    _component = component;
  }

  public JComponent subcontrollerArea() {
    return _subcontrollerArea;
  }

  public void setSubcontrollerArea(JComponent area) {
    _subcontrollerArea = area;
  }

  /** Builds the panel described at the top of this file; subclasses may replace it. */
  protected void generateComponent() {
    NSArray subcontrollers = _embeddedSubcontrollers();
    JComponent panel;
    if ("split".equals(_layout) && subcontrollers.count() >= 2) {
      JComponent left = ((EOComponentController) subcontrollers.objectAtIndex(0)).component();
      JComponent right = ((EOComponentController) subcontrollers.objectAtIndex(1)).component();
      JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
      split.setDividerLocation(Math.max(left.getPreferredSize().width, 220));
      panel = new JPanel(new java.awt.BorderLayout());
      panel.add(split);
      setComponent(panel);
      return;
    }
    panel = new JPanel();
    if ("switch".equals(_layout)) panel.setLayout(new CardLayout());
    else panel.setLayout(new BoxLayout(panel, "row".equals(_layout) ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
    setComponent(panel);
    setSubcontrollerArea(panel);
    for (int i = 0; i < subcontrollers.count(); i++) _addToArea((EOComponentController) subcontrollers.objectAtIndex(i));
  }

  private NSArray _embeddedSubcontrollers() {
    com.brimemex.foundation.NSMutableArray result = new com.brimemex.foundation.NSMutableArray();
    NSArray subcontrollers = subcontrollers();
    for (int i = 0; i < subcontrollers.count(); i++) {
      Object c = subcontrollers.objectAtIndex(i);
      if (c instanceof EOComponentController && !(c instanceof EOWindowController)) result.addObject(c);
    }
    return result;
  }

  private void _addToArea(EOComponentController controller) {
    JComponent area = _subcontrollerArea;
    JComponent child = controller.component();
    if (area.getLayout() instanceof CardLayout) {
      area.add(child, String.valueOf(System.identityHashCode(controller)));
      if (area.getComponentCount() == 1) controller._shownInSwitch = true;
      return;
    }
    String label = controller._label;
    if (label != null && controller._labelled && !(controller instanceof EOActionButtonController)) {
      JPanel framed = new JPanel(new java.awt.BorderLayout());
      framed.setBorder(BorderFactory.createTitledBorder(label));
      framed.add(child);
      child = framed;
    }
    child.setAlignmentX(Component.LEFT_ALIGNMENT);
    child.setAlignmentY(Component.TOP_ALIGNMENT);
    if (area.getLayout() instanceof BoxLayout && child.getPreferredSize().height < 60 && ((BoxLayout) area.getLayout()).getAxis() == BoxLayout.Y_AXIS)
      child.setMaximumSize(new Dimension(Integer.MAX_VALUE, child.getPreferredSize().height));
    area.add(child);
    area.revalidate();
  }

  /** Also puts the new subcontroller's component into the subcontroller area once the component exists. */
  public void addSubcontroller(EOController controller) {
    super.addSubcontroller(controller);
    if (_component != null && _subcontrollerArea != null && controller instanceof EOComponentController && !(controller instanceof EOWindowController)) {
      _addToArea((EOComponentController) controller);
      ((EOComponentController) controller)._updateUserInterface();
    }
  }

  // ---- visibility

  /** Shows this controller's component in its supercontroller (picks this card in a switch area). */
  public void showInSupercontroller() {
    EOController s = supercontroller();
    if (!(s instanceof EOComponentController)) return;
    EOComponentController superController = (EOComponentController) s;
    JComponent area = superController.subcontrollerArea();
    if (area != null && area.getLayout() instanceof CardLayout && superController.hasComponent()) {
      component();
      NSArray siblings = superController.subcontrollers();
      for (int i = 0; i < siblings.count(); i++)
        if (siblings.objectAtIndex(i) instanceof EOComponentController) ((EOComponentController) siblings.objectAtIndex(i))._shownInSwitch = false;
      _shownInSwitch = true;
      ((CardLayout) area.getLayout()).show(area, String.valueOf(System.identityHashCode(this)));
      if (superController.isConnected() && !isConnected()) establishConnection();
      if (isConnected()) _updateUserInterfaceInSubtree();
    }
  }

  protected boolean _connectsWithSupercontroller() {
    return isShownInSupercontroller();
  }

  /** Whether it is shown in its supercontroller (a switch area shows one at a time). */
  public boolean isShownInSupercontroller() {
    EOController s = supercontroller();
    if (!(s instanceof EOComponentController)) return true;
    JComponent area = ((EOComponentController) s).subcontrollerArea();
    return !(area != null && area.getLayout() instanceof CardLayout) || _shownInSwitch;
  }

  /** Visible: its component exists and it and all its supercontrollers are shown (up to a shown window). */
  public boolean isVisible() {
    if (_component == null || !isShownInSupercontroller()) return false;
    EOController s = supercontroller();
    return s instanceof EOComponentController ? ((EOComponentController) s).isVisible() : false;
  }

  /** Shows it in its supercontrollers up to the window, and the window. */
  public void makeVisible() {
    EOController s = supercontroller();
    if (s instanceof EOComponentController) ((EOComponentController) s).makeVisible();
    showInSupercontroller();
  }

  // ---- hooks

  protected void startListeningToWidget() {
  }

  protected void stopListeningToWidget() {
  }

  protected void connectionWasEstablished() {
    super.connectionWasEstablished();
    startListeningToWidget();
  }

  protected void connectionWasBroken() {
    stopListeningToWidget();
    super.connectionWasBroken();
  }

  /** Refreshes what the component shows from the model. */
  protected void _updateUserInterface() {
  }

  /** Calls _updateUserInterface() on this controller and the component controllers below it. */
  public void _updateUserInterfaceInSubtree() {
    EOController.Enumeration e = controllerEnumeration(ControllerAndSubcontrollersEnumeration, EOComponentController.class);
    while (e.hasMoreElements()) {
      EOComponentController c = (EOComponentController) e.nextController();
      if (c.hasComponent()) c._updateUserInterface();
    }
  }
}
