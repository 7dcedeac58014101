// Stand-in for the host platform's NotNullLazyValue: a value computed once, on first use.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public abstract class NotNullLazyValue<T> {
  private T value;

  protected abstract @NotNull T compute();

  public synchronized @NotNull T getValue() {
    if (value == null) value = compute();
    return value;
  }

  public static <T> @NotNull NotNullLazyValue<T> createValue(@NotNull Supplier<? extends T> supplier) {
    return new NotNullLazyValue<>() {
      @Override
      protected @NotNull T compute() {
        return supplier.get();
      }
    };
  }

  /** A value that is given at once. */
  public static <T> @NotNull NotNullLazyValue<T> createConstantValue(@NotNull T value) {
    return createValue(() -> value);
  }
}
