package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

/**
 * A command that was not run because what it was issued for has expired (e.g. the debug session moved on).
 */
public class DebuggerCommandExpiredException extends DebuggerCommandException {
  public DebuggerCommandExpiredException(@NotNull String command) {
    super("Command expired: " + command);
  }
}
