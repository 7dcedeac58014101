// Stand-in for the host platform's NullableConsumer: takes one value, which may be null.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableConsumer<T> extends Consumer<T> {
  @Override
  void consume(@Nullable T t);
}
