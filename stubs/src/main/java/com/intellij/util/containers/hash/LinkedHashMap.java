// Stand-in for the host platform's containers.hash.LinkedHashMap: an insertion-ordered map.
package com.intellij.util.containers.hash;

public class LinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {
  public LinkedHashMap() {
  }

  public LinkedHashMap(int capacity) {
    super(capacity);
  }
}
