// Stand-in for the host platform's DataKey: a typed name of a value in a DataContext.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataKey<T> {
  private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();
  private final String name;

  private DataKey(@NotNull String name) {
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public static @NotNull <T> DataKey<T> create(@NotNull String name) {
    return (DataKey<T>)KEYS.computeIfAbsent(name, DataKey::new);
  }

  public @NotNull String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public @Nullable T getData(@NotNull DataContext dataContext) {
    return (T)dataContext.getData(name);
  }

  public boolean is(@NotNull String dataId) {
    return name.equals(dataId);
  }

  @Override
  public String toString() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public @Nullable T getData(@NotNull DataProvider dataProvider) {
    return (T)dataProvider.getData(name);
  }
}
