// Stand-in for the framework's web-service rule model: an ordered list of rules. Rules of author
// 100 are the assistant's own rules (the ones it pushes and saves).
package com.brimemex.webservices.generation;

import com.brimemex.directtoweb.Rule;
import com.brimemex.foundation.NSArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class _WSRuleModel implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Author of the rules the assistant writes. */
  public static final int WebAssistantAuthor = 100;

  private final List<Rule> _rules = new ArrayList<Rule>();

  public _WSRuleModel() {
  }

  /** A snapshot of the rules, in model order. */
  public NSArray _rules() {
    return new NSArray(_rules.toArray());
  }

  public void _setRules(NSArray rules) {
    _rules.clear();
    for (int i = 0, c = rules == null ? 0 : rules.count(); i < c; i++) _rules.add((Rule) rules.objectAtIndex(i));
  }

  public void _addRule(Rule rule) {
    _rules.add(rule);
  }

  /** Removes that very rule object. */
  public void _removeRule(Rule rule) {
    for (int i = 0; i < _rules.size(); i++) {
      if (_rules.get(i) == rule) {
        _rules.remove(i);
        return;
      }
    }
  }

  /** Best first: higher author, then more specific lhs; equal rules keep their order. */
  public void _sortRules() {
    _rules.sort(Rule::compareByPriority);
  }

  public void _removeAllWebAssistantRules() {
    _rules.removeIf(rule -> rule.author() == WebAssistantAuthor);
  }

  public NSArray _webAssistantRulesForSave() {
    List<Rule> list = new ArrayList<Rule>();
    for (Rule rule : _rules) if (rule.author() == WebAssistantAuthor) list.add(rule);
    return new NSArray(list.toArray());
  }
}
