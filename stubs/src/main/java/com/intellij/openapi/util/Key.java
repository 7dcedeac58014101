// Stand-in for the host platform's Key: a typed name for user data.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Key<T> {
  private static final java.util.Map<String, Key<?>> ourKeys = new java.util.concurrent.ConcurrentHashMap<>();
  private final String name;

  public Key(@NotNull String name) {
    this.name = name;
    ourKeys.putIfAbsent(name, this);
  }

  /** The key made first with the name, null while none is made. */
  public static @Nullable Key<?> findKeyByName(@NotNull String name) {
    return ourKeys.get(name);
  }

  public static @NotNull <T> Key<T> create(@NotNull String name) {
    return new Key<>(name);
  }

  public @Nullable T get(@Nullable UserDataHolder holder) {
    return holder == null ? null : holder.getUserData(this);
  }

  public void set(@Nullable UserDataHolder holder, @Nullable T value) {
    if (holder != null) holder.putUserData(this, value);
  }

  @Override
  public String toString() {
    return name;
  }
}
