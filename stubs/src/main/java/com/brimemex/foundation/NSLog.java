// Stand-in for the framework's NSLog: the debug and err loggers and the debug level/group checks.
// Debug logging is off by default; the system property NSDebugLevel (0-3) turns it on for all groups.
package com.brimemex.foundation;

import java.io.PrintStream;

public class NSLog {
  public static final int DebugLevelOff = 0;
  public static final int DebugLevelCritical = 1;
  public static final int DebugLevelInformational = 2;

  private static int _allowedDebugLevel = Integer.getInteger("NSDebugLevel", DebugLevelOff);

  /** A line printer. */
  public static class Logger {
    private final PrintStream _stream;
    private final boolean _debug;

    Logger(PrintStream stream, boolean debug) {
      _stream = stream;
      _debug = debug;
    }

    public void appendln(Object value) {
      if (_debug && _allowedDebugLevel <= DebugLevelOff) return;
      if (value instanceof Throwable) ((Throwable) value).printStackTrace(_stream);
      else _stream.println(value);
    }
  }

  public static final Logger debug = new Logger(System.err, true);
  public static final Logger err = new Logger(System.err, false);

  public static boolean debugLoggingAllowedForLevelAndGroups(int level, long groups) {
    return level > DebugLevelOff && level <= _allowedDebugLevel;
  }

  public static boolean _debugLoggingAllowedForLevelAndGroups(int level, long groups) {
    return debugLoggingAllowedForLevelAndGroups(level, groups);
  }
}
