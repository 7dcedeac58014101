// Stand-in for the host platform's Promises: ready-made promises and state checks.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Promises {
  private Promises() {
  }

  public static <T> @NotNull Promise<T> resolvedPromise(@Nullable T result) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(result);
    return promise;
  }

  public static <T> @NotNull Promise<T> rejectedPromise(@NotNull String error) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setError(error);
    return promise;
  }

  public static boolean isPending(@NotNull Promise<?> promise) {
    return promise.getState() == Promise.State.PENDING;
  }

  /** Runs the computation on a pooled thread; the promise gets its result or its error. */
  public static <T> @NotNull Promise<T> runAsync(@NotNull java.util.function.Supplier<? extends T> computation) {
    AsyncPromise<T> result = new AsyncPromise<>();
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        result.setResult(computation.get());
      }
      catch (Throwable t) {
        result.setError(t);
      }
    });
    return result;
  }
}
