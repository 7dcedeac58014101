package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

/**
 * The debugger engine no longer knows a value it handed out before (it went out of scope or was freed); evaluating
 * the expression again gives a fresh one.
 */
public class DebuggerValueNotFoundException extends DebuggerCommandException {
  public DebuggerValueNotFoundException(@NotNull String message) {
    super(message);
  }
}
