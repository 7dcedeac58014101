package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

/**
 * A command was sent while the debugger engine was in a state that cannot take it (running, in a prompt, ...).
 */
public class DebuggerIllegalStateException extends DebuggerCommandException {
  public DebuggerIllegalStateException(@NotNull String message) {
    super(message);
  }
}
