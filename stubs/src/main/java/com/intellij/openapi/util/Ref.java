// Stand-in for the host platform's Ref: a mutable holder of one value.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class Ref<T> {
  private T myValue;

  public Ref() {
  }

  public Ref(T value) {
    myValue = value;
  }

  public static @NotNull <T> Ref<T> create() {
    return new Ref<>();
  }

  public static @NotNull <T> Ref<T> create(T value) {
    return new Ref<>(value);
  }

  public final T get() {
    return myValue;
  }

  public final void set(T value) {
    myValue = value;
  }

  public final boolean isNull() {
    return myValue == null;
  }

  @Override
  public String toString() {
    return String.valueOf(myValue);
  }

  private T value;
}
