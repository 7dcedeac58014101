// Stand-in for the host platform's UserDataHolderBase: user data kept in a map.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder, UserDataHolderEx {
  private final Map<Key<?>, Object> data = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(@NotNull Key<T> key) {
    return (T)data.get(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    if (value == null) data.remove(key);
    else data.put(key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> @NotNull T putUserDataIfAbsent(@NotNull Key<T> key, @NotNull T value) {
    return (T)data.computeIfAbsent(key, k -> value);
  }

  @Override
  public <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue) {
    if (oldValue == null) return newValue == null ? !data.containsKey(key) : data.putIfAbsent(key, newValue) == null;
    if (newValue == null) return data.remove(key, oldValue);
    return data.replace(key, oldValue, newValue);
  }

  /** Copies all user data into the other holder. */
  public void copyUserDataTo(@NotNull UserDataHolderBase other) {
    other.data.putAll(data);
  }

  /** No copyable data is kept apart here, so there is nothing to copy. */
  public void copyCopyableDataTo(@NotNull UserDataHolderBase clone) {
  }

  /** Removes all user data. */
  public void clearUserData() {
    data.clear();
  }
}
