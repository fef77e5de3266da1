// Stand-in for the framework's rule context: local values first, else the value of the best rule
// for the key whose left-hand side holds in this context. Best = highest author, then the most
// specific lhs (most key-value terms), then the earliest rule. The lhs keys are asked of this same
// context, so they may be inferred from rules too; a key asked again while it is being inferred
// answers null (a cycle does not hold). A rule whose rhs fires null lets the next best rule answer.
package com.brimemex.directtoweb;

import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.webservices.generation._WSRuleModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class D2WContext implements NSKeyValueCoding, Serializable {
  private static final long serialVersionUID = 1L;

  private final NSMutableDictionary _localValues = new NSMutableDictionary();
  private _WSRuleModel _model;
  private transient Set<String> _inferring;

  public D2WContext() {
  }

  /** A copy with the same local values and rule model. */
  public D2WContext(D2WContext other) {
    _localValues.addEntriesFromDictionary(other._localValues);
    _model = other._model;
  }

  public NSMutableDictionary _localValues() {
    return _localValues;
  }

  public _WSRuleModel model() {
    return _model;
  }

  public void _setModel(_WSRuleModel model) {
    _model = model;
  }

  public void setEntity(EOEntity entity) {
    takeValueForKey(entity, "entity");
  }

  public void setPropertyKey(String propertyKey) {
    takeValueForKey(propertyKey, "propertyKey");
  }

  /** Sets a local value; null removes it. */
  public void takeValueForKey(Object value, String key) {
    if (value == null) {
      _localValues.removeObjectForKey(key);
    } else {
      _localValues.setObjectForKey(value, key);
    }
  }

  public Object valueForKey(String key) {
    Object local = _localValues.objectForKey(key);
    if (local != null) return local;
    if (_inferring == null) _inferring = new HashSet<String>();
    if (!_inferring.add(key)) return null;
    try {
      for (Rule rule : candidateRules(key)) {
        EOQualifier lhs = rule.lhs();
        if (lhs == null || lhs.evaluateWithObject(this)) {
          Object value = rule.rhs().fire(this);
          if (value != null) return value;
        }
      }
    } finally {
      _inferring.remove(key);
    }
    int dot = key.indexOf('.');
    return dot < 0 ? null : NSKeyValueCoding.Utility.valueForKeyPath(valueForKey(key.substring(0, dot)), key.substring(dot + 1));
  }

  /** Every distinct right-hand value (not null) of the rules for the key, whatever their lhs. */
  public Vector inferAllPossibleValuesForKey(String key) {
    Vector<Object> values = new Vector<Object>();
    NSArray rules = _model == null ? null : _model._rules();
    for (int i = 0, c = rules == null ? 0 : rules.count(); i < c; i++) {
      Rule rule = (Rule) rules.objectAtIndex(i);
      Object value = rule.rhs().value();
      if (key.equals(rule.rhs().keyPath()) && value != null && !values.contains(value)) values.addElement(value);
    }
    return values;
  }

  /** The rules for the key, best first. */
  private List<Rule> candidateRules(String key) {
    List<Rule> list = new ArrayList<Rule>();
    NSArray rules = _model == null ? null : _model._rules();
    for (int i = 0, c = rules == null ? 0 : rules.count(); i < c; i++) {
      Rule rule = (Rule) rules.objectAtIndex(i);
      if (key.equals(rule.rhs().keyPath())) list.add(rule);
    }
    list.sort(Rule::compareByPriority);
    return list;
  }

  public String toString() {
    return "D2WContext" + _localValues;
  }
}
