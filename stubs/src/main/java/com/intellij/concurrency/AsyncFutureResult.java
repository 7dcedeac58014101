// Stand-in for the host platform's AsyncFutureResult: a future whose value or failure is set from outside.
package com.intellij.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Future;

public interface AsyncFutureResult<V> extends Future<V> {
  void set(V value);

  void setException(@NotNull Throwable t);
}
