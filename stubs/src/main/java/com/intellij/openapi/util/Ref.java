// Stand-in for the host platform's Ref: a mutable holder of one value.
package com.intellij.openapi.util;

public class Ref<T> {
  private T value;

  public Ref() {
  }

  public Ref(T value) {
    this.value = value;
  }

  public static <T> Ref<T> create() {
    return new Ref<>();
  }

  public static <T> Ref<T> create(T value) {
    return new Ref<>(value);
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }

  public boolean isNull() {
    return value == null;
    myValue = value;
  }

  public static @NotNull <T> Ref<T> create() {
  }

  public static @NotNull <T> Ref<T> create(T value) {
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
}
