package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

/**
 * A failure after which the debug session cannot go on.
 */
public class DebuggerFatalException extends ExecutionException {
  public DebuggerFatalException(@NotNull String message) {
    super(message);
  }

  public DebuggerFatalException(@NotNull String message, @NotNull Throwable cause) {
    super(message, cause);
  }
}
