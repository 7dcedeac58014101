// Stand-in for the host platform's IntObjectMap: a map from int keys to objects.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public interface IntObjectMap<V> {
  @Nullable V put(int key, @NotNull V value);

  @Nullable V get(int key);

  @Nullable V remove(int key);

  void clear();

  @NotNull Collection<V> values();
}
