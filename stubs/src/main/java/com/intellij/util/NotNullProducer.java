// Stand-in for the host platform's NotNullProducer: a supplier that never gives null.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NotNullProducer<T> {
  @NotNull T produce();
}
