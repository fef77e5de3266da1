// Stand-in for the framework's EOXMLUnarchiver: builds a controller tree from a view file.
//
// View files are project resources named "/views/<view name>.xml" (e.g. src/main/resources/views/assistant.xml).
// Format (plain XML, one element per controller):
//   <EOFormController entityName="D2WSAServer" layout="split">       element name = framework class
//     <EOTreeController className="com.brimemex.d2wsassistant.D2WSATreeController"/>
//     ...                                                             child elements = subcontrollers
//   </EOFormController>
// - The element name is the short name of a framework controller class (searched in eoapplication,
//   eogeneration, eotool); a className attribute names a project class (a subclass of it) to build instead.
// - The class is built with its (EOXMLUnarchiver) constructor when it has one, else with no arguments.
// - Every other attribute is given as a String to controller.takeValueForKey(value, name): a setting
//   when the class has a public setter for it (e.g. label, layout, valueKey, action, title), else an
//   additional key-value pair (e.g. inspectorEntity="D2WSAService", found by controllerWithKeyValuePair).
//   Booleans and ints are written as text ("true", "120").
// - Child elements are added in order with addSubcontroller after the attributes are set.
package com.brimemex.eoapplication;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EOXMLUnarchiver {
  private static final String[] _packages = { "com.brimemex.eoapplication.", "com.brimemex.eogeneration.", "com.brimemex.eotool." };

  /** Made for the element of the controller being built, and handed to its unarchiving constructor. */
  public EOXMLUnarchiver(Element element) {
  }

  /** Builds the controller tree of the view with that name; null when there is no such view. */
  public static EOController controllerForViewNamed(String viewName) {
    try (InputStream in = EOXMLUnarchiver.class.getResourceAsStream("/views/" + viewName + ".xml")) {
      if (in == null) return null;
      return controllerForElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Can't read view " + viewName + ": " + e, e);
    }
  }

  public static EOController controllerForElement(Element element) {
    try {
      Class<?> c = _classNamed(element.getTagName());
      if (element.hasAttribute("className")) c = Class.forName(element.getAttribute("className"));
      EOController controller;
      try {
        Constructor<?> constructor = c.getConstructor(EOXMLUnarchiver.class);
        controller = (EOController) constructor.newInstance(new EOXMLUnarchiver(element));
      } catch (NoSuchMethodException e) {
        controller = (EOController) c.getConstructor().newInstance();
      }
      NamedNodeMap attributes = element.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Node a = attributes.item(i);
        if (!a.getNodeName().equals("className")) controller.takeValueForKey(a.getNodeValue(), a.getNodeName());
      }
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) controller.addSubcontroller(controllerForElement((Element) n));
      return controller;
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw new IllegalStateException("Can't build " + element.getTagName() + ": " + e.getTargetException(), e.getTargetException());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Can't build " + element.getTagName() + ": " + e, e);
    }
  }

  private static Class<?> _classNamed(String shortName) throws ClassNotFoundException {
    for (String p : _packages) {
      try {
        return Class.forName(p + shortName);
      } catch (ClassNotFoundException e) {
        // next package
      }
    }
    throw new ClassNotFoundException(shortName);
  }
}
