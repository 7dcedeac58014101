package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

/**
 * The debugger engine did not answer a command in time. It is an ExecutionException: the drivers throw it where
 * only those may leave (waiting on a command's future).
 */
public class DebuggerCommandTimedOutException extends ExecutionException {
  public DebuggerCommandTimedOutException(@NotNull String message) {
    super(message);
  }
}
