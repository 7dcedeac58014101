package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Data kept for a url across all versions of its {@link ClangFile}. Remote properties describe what
 * the clangd server holds and are dropped when the server restarts.
 */
public interface ClangFileSharedData {
  @NotNull
  Set<Key<?>> keys();

  <T> void put(@NotNull Key<T> key, T data);

  /**
   * The stored value; a missing key is stored with its default value first.
   */
  <T> T get(@NotNull Key<T> key);

  void dropRemoteProperties();

  class Key<T> {
    @NotNull private final String myName;
    private final boolean myRemoteProperty;
    @Nullable private final Supplier<T> myDefaultValue;

    public Key(@NotNull String name, boolean remoteProperty, @Nullable Supplier<T> defaultValue) {
      myName = name;
      myRemoteProperty = remoteProperty;
      myDefaultValue = defaultValue;
    }

    public Key(@NotNull String name, boolean remoteProperty) {
      this(name, remoteProperty, null);
    }

    @NotNull
    public String getKey() {
      return myName;
    }

    public boolean isRemoteProperty() {
      return myRemoteProperty;
    }

    @Nullable
    public T createDefaultValue() {
      return myDefaultValue != null ? myDefaultValue.get() : null;
    }

    @Override
    public String toString() {
      return myName;
    }
  }
}
