// Stand-in for the host platform's NotNullLazyKey: a key whose value is computed from its holder on first use and then kept.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

public class NotNullLazyKey<T, H> extends Key<T> {
  private final Function<? super H, ? extends T> myFunction;
  private final Map<H, T> myValues = new WeakHashMap<>();

  private NotNullLazyKey(@NotNull String name, @NotNull Function<? super H, ? extends T> function) {
    super(name);
    myFunction = function;
  }

  public static @NotNull <T, H> NotNullLazyKey<T, H> create(@NotNull String name, @NotNull Function<? super H, ? extends T> function) {
    return new NotNullLazyKey<>(name, function);
  }

  public @NotNull T getValue(@NotNull H holder) {
    synchronized (myValues) {
      T value = myValues.get(holder);
      if (value == null) {
        value = myFunction.apply(holder);
        myValues.put(holder, value);
      }
      return value;
    }
  }
}
