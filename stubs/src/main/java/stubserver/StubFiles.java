// Stand-in server helper: reads the sample application's plain XML files (EO model, rows, rule
// files) and writes the assistant rule file, with the JDK's DOM. Formats (see stubs/server/Movies):
//   Model.xml  <model name=".."><entity name=".." primaryKey="a b" classProperties="a b r">
//                <attribute name=".." className="java.lang.Integer" valueType="i" allowsNull="false"/>
//                <relationship name=".." destination="Entity" toMany="false" mandatory="false" join=".."/></entity></model>
//              join: to-one, this entity's attribute holding the destination's primary key; to-many,
//              the destination's attribute holding this entity's primary key
//   Rows.xml   <rows><Entity attributeName="value" .../>...</rows> (values typed by the attribute's class)
//   rule files <rules><rule author="100"><when key=".." value=".."/>...(all must hold)
//                <set key=".." value="a string"/> | <set key=".."><item>..</item></set> (an array)
//                | <set key=".." null="true"/> | <set key=".." computed="true"/> (DefaultOperationAssignment)
//              </rule></rules>
package stubserver;

import com.brimemex.directtoweb.Assignment;
import com.brimemex.directtoweb.DefaultOperationAssignment;
import com.brimemex.directtoweb.Rule;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class StubFiles {

  static Element read(File file) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
  }

  static List<Element> children(Element parent, String name) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) list.add((Element) n);
    }
    return list;
  }

  /** Space-separated names as an NSArray. */
  static NSArray names(String list) {
    return list.isBlank() ? new NSArray() : new NSArray((Object[]) list.trim().split("\\s+"));
  }

  static NSArray readRules(File file) throws Exception {
    NSMutableArray rules = new NSMutableArray();
    for (Element r : children(read(file), "rule")) {
      List<Element> whens = children(r, "when");
      NSMutableArray terms = new NSMutableArray();
      for (Element w : whens) {
        terms.addObject(new EOKeyValueQualifier(w.getAttribute("key"), EOQualifier.QualifierOperatorEqual, w.getAttribute("value")));
      }
      EOQualifier lhs = terms.count() == 0 ? null : terms.count() == 1 ? (EOQualifier) terms.objectAtIndex(0) : new EOAndQualifier(terms);
      Element set = children(r, "set").get(0);
      String key = set.getAttribute("key");
      Assignment rhs;
      if (set.hasAttribute("computed")) {
        rhs = new DefaultOperationAssignment(key);
      } else if (set.hasAttribute("value")) {
        rhs = new Assignment(key, set.getAttribute("value"));
      } else if (set.hasAttribute("null")) {
        rhs = new Assignment(key, null);
      } else {
        NSMutableArray items = new NSMutableArray();
        for (Element item : children(set, "item")) items.addObject(item.getTextContent());
        rhs = new Assignment(key, new NSArray(items));
      }
      rules.addObject(new Rule(Integer.parseInt(r.getAttribute("author")), lhs, rhs));
    }
    return rules;
  }

  /** Writes the rules (lhs null, one key-value qualifier or an AND of them; values strings or arrays). */
  static void writeRules(NSArray rules, File file) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    doc.setXmlStandalone(true);
    doc.appendChild(doc.createComment(" Stand-in sample application: the assistant's rules (author 100); rewritten by saveD2WModel. "));
    Element root = doc.createElement("rules");
    doc.appendChild(root);
    for (int i = 0; i < rules.count(); i++) {
      Rule rule = (Rule) rules.objectAtIndex(i);
      Element r = doc.createElement("rule");
      r.setAttribute("author", String.valueOf(rule.author()));
      EOQualifier lhs = rule.lhs();
      NSArray terms = lhs == null ? new NSArray() : lhs instanceof EOAndQualifier ? ((EOAndQualifier) lhs).qualifiers() : new NSArray(lhs);
      for (int t = 0; t < terms.count(); t++) {
        EOKeyValueQualifier term = (EOKeyValueQualifier) terms.objectAtIndex(t);
        Element w = doc.createElement("when");
        w.setAttribute("key", term.key());
        w.setAttribute("value", String.valueOf(term.value()));
        r.appendChild(w);
      }
      Element set = doc.createElement("set");
      set.setAttribute("key", rule.rhs().keyPath());
      Object value = rule.rhs().value();
      if (rule.rhs() instanceof DefaultOperationAssignment) {
        set.setAttribute("computed", "true");
      } else if (value == null) {
        set.setAttribute("null", "true");
      } else if (value instanceof NSArray) {
        NSArray items = (NSArray) value;
        for (int k = 0; k < items.count(); k++) {
          Element item = doc.createElement("item");
          item.setTextContent(String.valueOf(items.objectAtIndex(k)));
          set.appendChild(item);
        }
      } else {
        set.setAttribute("value", value.toString());
      }
      r.appendChild(set);
      root.appendChild(r);
    }
    Transformer out = TransformerFactory.newInstance().newTransformer();
    out.setOutputProperty(OutputKeys.INDENT, "yes");
    out.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    File temp = new File(file.getPath() + ".tmp");
    out.transform(new DOMSource(doc), new StreamResult(temp));
    if (!temp.renameTo(file)) throw new IllegalStateException("Cannot write " + file);
  }

  /** Rows.xml: one element per row, named after its entity; values made with the attribute class's String constructor. */
  static NSMutableArray readRows(Element rowsRoot, String entityName, Element entity) throws Exception {
    NSMutableArray rows = new NSMutableArray();
    for (Element e : children(rowsRoot, entityName)) {
      NSMutableDictionary row = new NSMutableDictionary();
      for (Element a : children(entity, "attribute")) {
        String name = a.getAttribute("name");
        if (e.hasAttribute(name)) {
          row.setObjectForKey(Class.forName(a.getAttribute("className")).getConstructor(String.class).newInstance(e.getAttribute(name)), name);
        }
      }
      rows.addObject(row);
    }
    return rows;
  }
}
