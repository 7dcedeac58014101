// Stand-in for the host platform's MostlySingularMultiMap: a multimap keeping the values of each key in insertion order.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MostlySingularMultiMap<K, V> {
  private final Map<K, List<V>> myMap = new HashMap<>();

  public void add(@NotNull K key, @NotNull V value) {
    myMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /**
   * The values of the key (a list, empty when none).
   */
  public @NotNull Iterable<V> get(K key) {
    List<V> values = myMap.get(key);
    return values == null ? Collections.emptyList() : values;
  }
}
