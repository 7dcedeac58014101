// Stand-in for the host platform's KeyWithDefaultValue: a key whose value reads as a default when unset.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class KeyWithDefaultValue<T> extends Key<T> {
  public KeyWithDefaultValue(@NotNull String name) {
    super(name);
  }

  public abstract T getDefaultValue();

  public static @NotNull <T> KeyWithDefaultValue<T> create(@NotNull String name, T defValue) {
    return new KeyWithDefaultValue<>(name) {
      @Override
      public T getDefaultValue() {
        return defValue;
      }
    };
  }
}
