// Stand-in for the host platform's CachedValueProvider: computes a cached value together with what it depends on.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface CachedValueProvider<T> {
  @Nullable Result<T> compute();

  final class Result<T> {
    private final T myValue;
    private final Object[] myDependencyItems;

    public Result(@Nullable T value, Object @NotNull ... dependencies) {
      myValue = value;
      myDependencyItems = dependencies;
    }

    public static <T> @NotNull Result<T> create(@Nullable T value, Object @NotNull ... dependencies) {
      return new Result<>(value, dependencies);
    }

    public T getValue() {
      return myValue;
    }

    public Object @NotNull [] getDependencyItems() {
      return myDependencyItems;
    }
  }
}
