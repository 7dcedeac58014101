// Stand-in for the debugger back end's GDBDriver: only the form of the line GDB names its version in.
package com.jetbrains.cidr.execution.debugger.backend.gdb;

import java.util.regex.Pattern;

public final class GDBDriver {
  /** "GNU gdb ..." followed by the version. */
  public static final Pattern VERSION_PATTERN = Pattern.compile("^GNU gdb .*$");

  private GDBDriver() {
  }
}
