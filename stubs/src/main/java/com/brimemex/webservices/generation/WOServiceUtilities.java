// Stand-in for the framework's web-service utilities: only the rule-system marker interface that
// the assistant's builder and analyzer implement is used.
package com.brimemex.webservices.generation;

public class WOServiceUtilities {
  private WOServiceUtilities() {
  }

  /** Marker interface for classes that work with the web-service rule keys. */
  public interface RuleSystemConstants {
  }
}
