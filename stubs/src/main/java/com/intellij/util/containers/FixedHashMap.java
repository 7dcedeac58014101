// Stand-in for the host platform's FixedHashMap: a linked hash map that holds at most a fixed number of entries, dropping the eldest.
package com.intellij.util.containers;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedHashMap<K, V> extends LinkedHashMap<K, V> {
  private final int mySize;

  public FixedHashMap(int size) {
    mySize = size;
  }

  public FixedHashMap(int size, int initialCapacity, float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);
    mySize = size;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > mySize;
  }
}
