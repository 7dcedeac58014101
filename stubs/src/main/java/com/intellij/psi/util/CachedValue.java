// Stand-in for the host platform's CachedValue: a value computed on demand and kept.
package com.intellij.psi.util;

public interface CachedValue<T> {
  T getValue();

  boolean hasUpToDateValue();

  /** What computes the value. */
  default @org.jetbrains.annotations.Nullable CachedValueProvider<T> getValueProvider() {
    return null;
  }
}
