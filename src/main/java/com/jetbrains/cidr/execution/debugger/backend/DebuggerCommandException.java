package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

/**
 * The debugger engine refused or failed a command; the message is the engine's.
 */
public class DebuggerCommandException extends Exception {
  public DebuggerCommandException(@NotNull String message) {
    super(message);
  }

  public DebuggerCommandException(@NotNull String message, @NotNull Throwable cause) {
    super(message, cause);
  }
}
