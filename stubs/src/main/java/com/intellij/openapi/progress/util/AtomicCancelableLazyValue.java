// Stand-in for the host platform's AtomicCancelableLazyValue: a value computed once, on first request.
package com.intellij.openapi.progress.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

/**
 * Computes under a plain synchronized lock, so waiting for it cannot be cancelled, while the
 * platform's class checks for cancellation while it waits.
 */
public final class AtomicCancelableLazyValue<T> {
  private final Supplier<? extends T> mySupplier;
  private volatile boolean myComputed;
  private T myValue;

  private AtomicCancelableLazyValue(@NotNull Supplier<? extends T> supplier) {
    mySupplier = supplier;
  }

  public static <T> @NotNull AtomicCancelableLazyValue<T> createValue(@NotNull Supplier<? extends T> supplier) {
    return new AtomicCancelableLazyValue<>(supplier);
  }

  public synchronized T getValue() {
    if (!myComputed) {
      myValue = mySupplier.get();
      myComputed = true;
    }
    return myValue;
  }

  public boolean isComputed() {
    return myComputed;
  }
}
