/*
 * Wraps a given map, calling checkRead before each query and checkWrite before each change, then
 * passing the call on to it. Key, value and entry views come back wrapped as unmodifiable, so
 * adding or removing through them is refused. Equality, hash code and text come from the delegate
 * with no check.
 */
package com.jetbrains.cidr.xcode;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A map of the project model whose reads and writes are checked by the model's checker (read
 * access for reads, write access for changes); the views it gives are read-only.
 */
public class RWAMap<K, V> extends RWASupport implements Map<K, V> {
  @NotNull private final Map<K, V> myDelegate;

  /**
   * The map is kept, not copied, so changes made directly to it skip the checks and still show
   * here.
   */
  public RWAMap(@NotNull Map<K, V> delegate, @NotNull Checker checker) {
    super(checker);
    myDelegate = delegate;
  }

  @Override
  public int size() {
    checkRead();
    return myDelegate.size();
  }

  @Override
  public boolean isEmpty() {
    checkRead();
    return myDelegate.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    checkRead();
    return myDelegate.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    checkRead();
    return myDelegate.containsValue(value);
  }

  @Override
  public V get(Object key) {
    checkRead();
    // Null means either no entry or an entry holding null; containsKey tells them apart.
    return myDelegate.get(key);
  }

  @Override
  public V put(K key, V value) {
    checkWrite();
    return myDelegate.put(key, value);
  }

  @Override
  public V remove(Object key) {
    checkWrite();
    return myDelegate.remove(key);
  }

  @Override
  public void putAll(@NotNull Map<? extends K, ? extends V> m) {
    checkWrite();
    myDelegate.putAll(m);
  }

  @Override
  public void clear() {
    checkWrite();
    myDelegate.clear();
  }

  @NotNull
  @Override
  public Set<K> keySet() {
    checkRead();
    return Collections.unmodifiableSet(myDelegate.keySet());
  }

  @NotNull
  @Override
  public Collection<V> values() {
    checkRead();
    return Collections.unmodifiableCollection(myDelegate.values());
  }

  @NotNull
  @Override
  public Set<Entry<K, V>> entrySet() {
    checkRead();
    return Collections.unmodifiableSet(myDelegate.entrySet());
  }

  @Override
  public boolean equals(Object o) {
    // Equal to any Map with the same entries, as the Map contract asks; hashCode matches that.
    return this == o || myDelegate.equals(o);
  }

  @Override
  public int hashCode() {
    return myDelegate.hashCode();
  }

  @Override
  public String toString() {
    return myDelegate.toString();
  }
}
