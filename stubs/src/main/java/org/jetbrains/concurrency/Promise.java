// Stand-in for the host platform's Promise: a result that is pending, succeeded or rejected.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public interface Promise<T> {
  enum State {
    PENDING,
    SUCCEEDED,
    REJECTED
  }

  @NotNull State getState();

  default boolean isSucceeded() {
    return getState() == State.SUCCEEDED;
  }

  @NotNull Promise<T> onSuccess(@NotNull Consumer<? super T> handler);

  @NotNull Promise<T> onError(@NotNull Consumer<? super Throwable> rejected);

  /** Called with the result, or with null when the promise is rejected. */
  @NotNull Promise<T> onProcessed(@NotNull Consumer<? super T> processed);

  @Nullable T blockingGet(int timeout, @NotNull TimeUnit timeUnit) throws TimeoutException, ExecutionException;

  default @Nullable T blockingGet(int timeout) throws TimeoutException, ExecutionException {
    return blockingGet(timeout, TimeUnit.MILLISECONDS);
  }

  /** A promise of the function's result on this promise's result; rejected when this one is or the function throws. */
  default <R> @NotNull Promise<R> then(@NotNull java.util.function.Function<? super T, ? extends R> done) {
    AsyncPromise<R> result = new AsyncPromise<>();
    onSuccess(value -> {
      try {
        result.setResult(done.apply(value));
      }
      catch (Throwable t) {
        result.setError(t);
      }
    });
    onError(result::setError);
    return result;
  }

  /** The promise the function gives for this promise's result; rejected when this one is or the function throws. */
  default <R> @NotNull Promise<R> thenAsync(@NotNull java.util.function.Function<? super T, ? extends Promise<R>> done) {
    AsyncPromise<R> result = new AsyncPromise<>();
    onSuccess(value -> {
      try {
        done.apply(value).onSuccess(result::setResult).onError(result::setError);
      }
      catch (Throwable t) {
        result.setError(t);
      }
    });
    onError(result::setError);
    return result;
  }
}
