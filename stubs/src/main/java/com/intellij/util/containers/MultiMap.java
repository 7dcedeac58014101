// Stand-in for the host platform's MultiMap: a map from a key to a collection of values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap = new LinkedHashMap<>();

  public void putValue(K key, V value) {
    myMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  public void putValues(K key, @NotNull Collection<? extends V> values) {
    myMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
  }

  public @NotNull Collection<V> get(K key) {
    Collection<V> values = myMap.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  public boolean isEmpty() {
    for (Collection<V> values : myMap.values()) {
      if (!values.isEmpty()) return false;
    }
    return true;
  }

  public @NotNull Set<K> keySet() {
    return myMap.keySet();
  }

  public @NotNull Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public @NotNull Collection<V> values() {
    List<V> result = new ArrayList<>();
    for (Collection<V> values : myMap.values()) {
      result.addAll(values);
    }
    return result;
  }

  /** A multimap that keeps keys in insertion order (all of these do). */
  public static @NotNull <K, V> MultiMap<K, V> createLinked() {
    return new MultiMap<>();
  }

  public void put(K key, @NotNull Collection<? extends V> values) {
    myMap.put(key, new ArrayList<>(values));
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  /** A multimap whose values per key form a set (a value put twice under a key is kept once). */
  public static @NotNull <K, V> MultiMap<K, V> createSet() {
    return new MultiMap<>() {
      @Override
      public void putValue(K key, V value) {
        if (!get(key).contains(value)) super.putValue(key, value);
      }
    };
  }

  /** A multimap whose values per key form a set, safe for use from several threads. */
  public static @NotNull <K, V> MultiMap<K, V> createConcurrentSet() {
    return new ConcurrentSetMultiMap<>();
  }

  private static final class ConcurrentSetMultiMap<K, V> extends MultiMap<K, V> {
    private final java.util.concurrent.ConcurrentHashMap<K, Set<V>> mySets = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void putValue(K key, V value) {
      mySets.computeIfAbsent(key, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(value);
    }

    @Override
    public @NotNull Collection<V> get(K key) {
      Set<V> values = mySets.get(key);
      return values == null ? Collections.emptySet() : values;
    }
  }

  /** Takes the key and its values out; null when it had none. */
  public @org.jetbrains.annotations.Nullable Collection<V> remove(K key) {
    return myMap.remove(key);
  }
}
