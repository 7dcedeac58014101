// Stand-in for the host platform's SLRUCache: a bounded cache that creates missing values with its factory and
// drops the least recently used entries past the sum of its protected and probational sizes.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class SLRUCache<K, V> {
  private final Function<? super K, ? extends V> myFactory;
  private final LinkedHashMap<K, V> myEntries;

  protected SLRUCache(int protectedQueueSize, int probationalQueueSize, @NotNull Function<? super K, ? extends V> factory) {
    myFactory = factory;
    int capacity = Math.max(1, protectedQueueSize + probationalQueueSize);
    myEntries = new LinkedHashMap<>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
      }
    };
  }

  public static <K, V> @NotNull SLRUCache<K, V> create(int protectedQueueSize, int probationalQueueSize,
                                                      @NotNull Function<? super K, ? extends V> valueFactory) {
    return new SLRUCache<>(protectedQueueSize, probationalQueueSize, valueFactory);
  }

  public @NotNull V get(K key) {
    V value = myEntries.get(key);
    if (value == null) {
      value = myFactory.apply(key);
      myEntries.put(key, value);
    }
    return value;
  }

  public @Nullable V getIfCached(K key) {
    return myEntries.get(key);
  }

  public void clear() {
    myEntries.clear();
  }
}
