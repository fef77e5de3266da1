// Stand-in for the framework's NSForwardException: an unchecked wrapper around any throwable.
package com.brimemex.foundation;

public class NSForwardException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public NSForwardException(Throwable cause) {
    super(cause == null ? null : cause.toString(), cause);
  }

  /** The throwable itself when it is unchecked, otherwise a wrapper around it. */
  public static RuntimeException _runtimeExceptionForThrowable(Throwable t) {
    if (t instanceof RuntimeException) return (RuntimeException) t;
    if (t instanceof Error) throw (Error) t;
    return new NSForwardException(t);
  }
}
