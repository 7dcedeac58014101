package com.jetbrains.cidr.execution.debugger.backend;

import java.util.regex.Pattern;

/**
 * The debugger engines a debug process can run on.
 */
public enum DebuggerBackend {
  GDB,
  LLDB;

  /**
   * A hexadecimal value such as "0x7ffee4b0" anywhere in a value text; group 1 is the whole number.
   */
  public static final Pattern HEX_VALUE_PATTERN = Pattern.compile("\\b(0x\\p{XDigit}+)\\b");
}
