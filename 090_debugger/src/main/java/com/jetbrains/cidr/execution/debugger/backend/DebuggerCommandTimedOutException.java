package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

/**
 * The debugger engine did not answer a command in time.
 */
public class DebuggerCommandTimedOutException extends DebuggerCommandException {
  public DebuggerCommandTimedOutException(@NotNull String message) {
    super(message);
  }
}
