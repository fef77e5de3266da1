// Stand-in for the framework's EOURLGlobalID: names a document by its URL.
package com.brimemex.eotool;

public class EOURLGlobalID {
  private final String _url;

  public EOURLGlobalID(String url) {
    _url = url;
  }

  public String url() {
    return _url;
  }

  public String toString() {
    return _url;
  }
}
