// Stand-in for the host platform's BidirectionalMap: a map that also finds the keys of a value.
package com.intellij.util.containers;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidirectionalMap<K, V> extends HashMap<K, V> {
  private final Map<V, List<K>> myKeysByValue = new HashMap<>();

  @Override
  public V put(K key, V value) {
    V old = super.put(key, value);
    if (old != null) removeKey(old, key);
    myKeysByValue.computeIfAbsent(value, v -> new ArrayList<>()).add(key);
    return old;
  }

  @Override
  public V remove(Object key) {
    V old = super.remove(key);
    if (old != null) removeKey(old, key);
    return old;
  }

  @Override
  public void clear() {
    super.clear();
    myKeysByValue.clear();
  }

  /** The keys mapped to the value, null when there are none. */
  public @Nullable List<K> getKeysByValue(V value) {
    return myKeysByValue.get(value);
  }

  private void removeKey(V value, Object key) {
    List<K> keys = myKeysByValue.get(value);
    if (keys == null) return;
    keys.remove(key);
    if (keys.isEmpty()) myKeysByValue.remove(value);
  }
}
