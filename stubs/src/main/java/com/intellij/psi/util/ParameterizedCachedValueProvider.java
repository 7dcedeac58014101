// Stand-in for the host platform's ParameterizedCachedValueProvider: computes a cached value from a parameter, with what it depends on.
package com.intellij.psi.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ParameterizedCachedValueProvider<T, P> {
  @Nullable CachedValueProvider.Result<T> compute(P param);
}
