// Stand-in for the host platform's NullableLazyValue: a value computed once, on first use, that may be null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

/**
 * Here lazyNullable gives the same synchronized value as atomicLazyNullable, which calls the
 * supplier once even when the result is null.
 */
public abstract class NullableLazyValue<T> {
  public abstract @Nullable T getValue();

  public static <T> @NotNull NullableLazyValue<T> atomicLazyNullable(@NotNull Supplier<? extends @Nullable T> supplier) {
    return new NullableLazyValue<>() {
      private volatile boolean computed;
      private T value;

      @Override
      public synchronized @Nullable T getValue() {
        if (!computed) {
          value = supplier.get();
          computed = true;
        }
        return value;
      }
    };
  }

  public static <T> @NotNull NullableLazyValue<T> lazyNullable(@NotNull Supplier<? extends @Nullable T> supplier) {
    return atomicLazyNullable(supplier);
  }
}
