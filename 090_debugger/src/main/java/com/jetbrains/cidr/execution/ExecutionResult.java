package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for a future's result and reports its failure or an interruption as an ExecutionException whose cause is
 * the original one.
 */
public final class ExecutionResult {
  private ExecutionResult() {
  }

  public static <T> T get(@NotNull Future<T> future) throws ExecutionException {
    try {
      return future.get();
    }
    catch (java.util.concurrent.ExecutionException e) {
      throw new ExecutionException(e.getCause() != null ? e.getCause() : e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }

  public static <T> T get(@NotNull Future<T> future, long timeout, @NotNull TimeUnit unit) throws ExecutionException, TimeoutException {
    try {
      return future.get(timeout, unit);
    }
    catch (java.util.concurrent.ExecutionException e) {
      throw new ExecutionException(e.getCause() != null ? e.getCause() : e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }
}
