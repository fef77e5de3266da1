// Stand-in for the framework's EOViewLayout: springs-and-struts layout of absolutely placed
// components. Each child keeps the bounds it had when its size was last recorded
// (_setLastKnownSize) and grows with its parent as its autosizing mask says:
// 1 left margin, 2 width, 4 right margin, 8 top margin, 16 height, 32 bottom margin are flexible.
package com.brimemex.eointerface.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import javax.swing.JComponent;

public class EOViewLayout implements LayoutManager {
  private static final String MASK = "EOViewLayout.mask";
  private static final String BOUNDS = "EOViewLayout.bounds";

  public static int _autosizingMask(JComponent component) {
    Object mask = component.getClientProperty(MASK);
    return mask instanceof Integer ? (Integer) mask : 0;
  }

  public static void _setAutosizingMask(JComponent component, int mask) {
    component.putClientProperty(MASK, mask);
  }

  /** Records the component's present bounds as the ones its mask is applied to. */
  public static void _setLastKnownSize(JComponent component) {
    component.putClientProperty(BOUNDS, component.getBounds());
  }

  private static Rectangle _lastKnownBounds(Component component) {
    if (!(component instanceof JComponent)) return component.getBounds();
    JComponent c = (JComponent) component;
    Object bounds = c.getClientProperty(BOUNDS);
    if (!(bounds instanceof Rectangle)) {
      _setLastKnownSize(c);
      bounds = c.getBounds();
    }
    return (Rectangle) bounds;
  }

  /** Splits delta among the flexible parts (margins/size) named by the three mask bits. */
  private static int[] _spread(int delta, int mask, int lowBit, int sizeBit, int highBit) {
    int parts = ((mask & lowBit) != 0 ? 1 : 0) + ((mask & sizeBit) != 0 ? 1 : 0) + ((mask & highBit) != 0 ? 1 : 0);
    if (parts == 0) return new int[] { 0, 0 };
    int share = delta / parts;
    return new int[] { (mask & lowBit) != 0 ? share : 0, (mask & sizeBit) != 0 ? share : 0 };
  }

  public void layoutContainer(Container parent) {
    Rectangle parentBounds = parent instanceof JComponent ? _lastKnownBounds(parent) : parent.getBounds();
    int dw = parent.getWidth() - parentBounds.width, dh = parent.getHeight() - parentBounds.height;
    for (Component child : parent.getComponents()) {
      Rectangle b = _lastKnownBounds(child);
      int mask = child instanceof JComponent ? _autosizingMask((JComponent) child) : 0;
      int[] h = _spread(dw, mask, 1, 2, 4), v = _spread(dh, mask, 8, 16, 32);
      child.setBounds(b.x + h[0], b.y + v[0], Math.max(0, b.width + h[1]), Math.max(0, b.height + v[1]));
    }
  }

  public Dimension preferredLayoutSize(Container parent) {
    Rectangle b = parent instanceof JComponent ? _lastKnownBounds(parent) : parent.getBounds();
    return new Dimension(b.width, b.height);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public void addLayoutComponent(String name, Component component) {
  }

  public void removeLayoutComponent(Component component) {
  }
}
