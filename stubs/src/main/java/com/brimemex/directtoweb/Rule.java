// Stand-in for the framework's rule: author (priority), left-hand side qualifier (null = always
// holds) and right-hand side assignment. Specificity = number of key-value terms of the lhs.
package com.brimemex.directtoweb;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;

import java.io.Serializable;

public class Rule implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int _author;
  private final EOQualifier _lhs;
  private final Assignment _rhs;

  public Rule(int author, EOQualifier lhs, Assignment rhs) {
    _author = author;
    _lhs = lhs;
    _rhs = rhs;
  }

  public int author() {
    return _author;
  }

  public EOQualifier lhs() {
    return _lhs;
  }

  public Assignment rhs() {
    return _rhs;
  }

  /** Number of key-value terms in the lhs: 0 for none, the sum of the parts for an AND. */
  public int specificity() {
    return terms(_lhs);
  }

  private static int terms(EOQualifier q) {
    if (q == null) return 0;
    if (q instanceof EOAndQualifier) {
      NSArray parts = ((EOAndQualifier) q).qualifiers();
      int n = 0;
      for (int i = 0, c = parts == null ? 0 : parts.count(); i < c; i++) n += terms((EOQualifier) parts.objectAtIndex(i));
      return n;
    }
    return 1;
  }

  /** Orders rules best first: higher author, then more specific lhs. */
  public static int compareByPriority(Rule a, Rule b) {
    if (a._author != b._author) return a._author > b._author ? -1 : 1;
    return Integer.compare(b.specificity(), a.specificity());
  }

  public String toString() {
    return _author + ": " + (_lhs == null ? "*true*" : _lhs.toString()) + " => " + _rhs;
  }
}
