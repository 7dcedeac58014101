package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits for a future's result and reports its failure or an interruption as an ExecutionException whose cause is
 * the original one. An instance is such a result itself: set once, by a value or a failure, and waited for.
 */
public final class ExecutionResult<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public ExecutionResult() {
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

  public void set(T value) {
    myFuture.complete(value);
  }

  public void setException(@NotNull Throwable error) {
    myFuture.completeExceptionally(error);
  }

  /** Waits for the value; a failure set on this result comes back as an ExecutionException. */
  public T get() throws ExecutionException {
    return get(myFuture);
  }

  public T get(long timeout, @NotNull TimeUnit unit) throws ExecutionException, TimeoutException {
    return get(myFuture, timeout, unit);
  }

  /** Whether a value or a failure was set. */
  public boolean isDone() {
    return myFuture.isDone();
  }

  /** The future this result completes; callers chain on it instead of waiting. */
  public @NotNull CompletableFuture<T> asCompletableFuture() {
    return myFuture;
  }
}
