// Stand-in for the host platform's Pointer: a handle that gives its value back later, or null once it is gone.
package com.intellij.model;

import org.jetbrains.annotations.Nullable;

public interface Pointer<T> {
  @Nullable T dereference();

  /** A pointer that always gives [value] back. */
  static <T> Pointer<T> hardPointer(T value) {
    return () -> value;
  }
}
