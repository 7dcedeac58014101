// Stand-in for the host platform's AsyncPromise: a promise completed later by setResult or setError.
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  @Override
  public @NotNull State getState() {
    if (!myFuture.isDone()) return State.PENDING;
    return myFuture.isCompletedExceptionally() ? State.REJECTED : State.SUCCEEDED;
  }

  public void setResult(@Nullable T result) {
    myFuture.complete(result);
  }

  public boolean setError(@NotNull Throwable error) {
    return myFuture.completeExceptionally(error);
  }

  /**
   * Wraps the message in a RuntimeException, unlike the platform's AsyncPromise, which rejects
   * with a MessageError carrying it.
   */
  public boolean setError(@NotNull String message) {
    return setError(new RuntimeException(message));
  }

  public boolean cancel() {
    return myFuture.cancel(false);
  }

  public boolean isCancelled() {
    return myFuture.isCancelled();
  }

  @Override
  public @NotNull Promise<T> onSuccess(@NotNull Consumer<? super T> handler) {
    myFuture.thenAccept(handler);
    return this;
  }

  @Override
  public @NotNull Promise<T> onError(@NotNull Consumer<? super Throwable> rejected) {
    myFuture.whenComplete((result, error) -> {
      if (error != null) rejected.accept(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
    });
    return this;
  }

  @Override
  public @NotNull Promise<T> onProcessed(@NotNull Consumer<? super T> processed) {
    myFuture.whenComplete((result, error) -> processed.accept(error == null ? result : null));
    return this;
  }

  @Override
  public @Nullable T blockingGet(int timeout, @NotNull TimeUnit timeUnit) throws TimeoutException, ExecutionException {
    try {
      return myFuture.get(timeout, timeUnit);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CancellationException("Interrupted");
    }
  }

  /** Waits for the result; a rejected promise throws. */
  public @Nullable T get() throws InterruptedException, ExecutionException {
    return myFuture.get();
  }
}
