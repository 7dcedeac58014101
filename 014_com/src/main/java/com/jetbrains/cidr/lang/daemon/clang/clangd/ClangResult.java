package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The answer to one clangd request, handed to a callback that may wait for it.
 */
public final class ClangResult<T> {
  private final @NotNull CompletableFuture<T> myFuture;

  public ClangResult(@NotNull CompletableFuture<T> future) {
    myFuture = future;
  }

  /**
   * The answer, waiting at most the given milliseconds; null when it does not come in time or the
   * request failed.
   */
  public @Nullable T waitForResult(long timeoutMs) {
    try {
      return myFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
    catch (ExecutionException | TimeoutException | CancellationException e) {
      return null;
    }
  }

  /**
   * The answer, waiting as long as the request takes (30 seconds at most in unit tests); null when
   * the request failed.
   */
  public @Nullable T waitForResult() {
    return waitForResult(com.intellij.openapi.application.ApplicationManager.getApplication().isUnitTestMode() ? 30_000L : Long.MAX_VALUE);
  }
}
