// Stand-in for the host platform's AsyncFutureFactory: creates futures that are completed from outside.
package com.intellij.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;

public class AsyncFutureFactory {
  private static final AsyncFutureFactory INSTANCE = new AsyncFutureFactory();

  /**
   * One static instance here, where the platform fetches it as an application service.
   */
  public static @NotNull AsyncFutureFactory getInstance() {
    return INSTANCE;
  }

  public <V> @NotNull AsyncFutureResult<V> createAsyncFutureResult() {
    return new Result<>();
  }

  private static final class Result<V> extends CompletableFuture<V> implements AsyncFutureResult<V> {
    @Override
    public void set(V value) {
      complete(value);
    }

    @Override
    public void setException(@NotNull Throwable t) {
      completeExceptionally(t);
    }
  }
}
