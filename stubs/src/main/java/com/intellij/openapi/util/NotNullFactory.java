// Stand-in for the host platform's NotNullFactory: makes a value that is never null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NotNullFactory<T> extends java.util.function.Supplier<T> {
  @NotNull T create();

  @Override
  default T get() {
    return create();
  }
}
