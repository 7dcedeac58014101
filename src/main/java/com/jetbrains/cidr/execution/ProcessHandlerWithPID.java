package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;

import java.util.concurrent.TimeoutException;

/**
 * A process handler that knows the id of the process it runs once that process has started.
 */
public interface ProcessHandlerWithPID {
  /** Waits until the process has started and returns its id. */
  int getPID() throws ExecutionException;

  /** Waits at most {@code timeoutMs} milliseconds for the process id. */
  int getPID(long timeoutMs) throws ExecutionException, TimeoutException;
}
