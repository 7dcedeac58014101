// Stand-in for the host platform's FactoryMap: a map that makes the value of a missing key on first get.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Map whose get computes, stores and returns the value for a missing key, backed by a HashMap
 * unless a map supplier is given.
 */
public final class FactoryMap {
  private FactoryMap() {
  }

  public static @NotNull <K, V> Map<K, V> create(@NotNull Function<? super K, ? extends V> computeValue) {
    return createMap(computeValue, HashMap::new);
  }

  public static @NotNull <K, V> Map<K, V> createMap(@NotNull Function<? super K, ? extends V> computeValue) {
    return create(computeValue);
  }

  public static @NotNull <K, V> Map<K, V> createMap(@NotNull Function<? super K, ? extends V> computeValue,
                                                    @NotNull Supplier<? extends Map<K, V>> mapCreator) {
    Map<K, V> delegate = mapCreator.get();
    return new java.util.AbstractMap<>() {
      @Override
      @SuppressWarnings("unchecked")
      public V get(Object key) {
        return delegate.computeIfAbsent((K)key, computeValue);
      }

      @Override
      public V put(K key, V value) {
        return delegate.put(key, value);
      }

      @Override
      public V remove(Object key) {
        return delegate.remove(key);
      }

      @Override
      public boolean containsKey(Object key) {
        return delegate.containsKey(key);
      }

      @Override
      public @NotNull java.util.Set<Entry<K, V>> entrySet() {
        return delegate.entrySet();
      }
    };
  }
}
