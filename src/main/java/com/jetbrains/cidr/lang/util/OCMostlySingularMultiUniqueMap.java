package com.jetbrains.cidr.lang.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A multimap whose keys mostly have a single value: such a value is stored as it is, only a key with
 * several values gets a list. A value is kept once per key (equal values are not added again), and
 * the values of a key keep the order they were added in.
 */
public class OCMostlySingularMultiUniqueMap<K, V> {
  private final Map<K, Object> myMap = new LinkedHashMap<>();

  public void add(@NotNull K key, @NotNull V value) {
    Object current = myMap.get(key);
    if (current == null) {
      myMap.put(key, value);
    }
    else if (current instanceof ValueList) {
      @SuppressWarnings("unchecked") ValueList<V> list = (ValueList<V>)current;
      if (!list.contains(value)) list.add(value);
    }
    else if (!current.equals(value)) {
      ValueList<Object> list = new ValueList<>();
      list.add(current);
      list.add(value);
      myMap.put(key, list);
    }
  }

  /** Adds every value of the other map under its key. */
  public void addAll(@NotNull OCMostlySingularMultiUniqueMap<K, V> other) {
    for (Map.Entry<K, Object> entry : other.myMap.entrySet()) {
      for (V value : other.valuesOf(entry.getValue())) {
        add(entry.getKey(), value);
      }
    }
  }

  /** The values of the key, empty when there are none. */
  public @NotNull Collection<V> get(@NotNull K key) {
    Object current = myMap.get(key);
    return current == null ? Collections.emptyList() : valuesOf(current);
  }

  public @NotNull Collection<V> getAllValues() {
    List<V> result = new ArrayList<>();
    for (Object value : myMap.values()) {
      result.addAll(valuesOf(value));
    }
    return result;
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  /** Trims the value lists to their sizes once the map is filled. */
  public void compact() {
    for (Object value : myMap.values()) {
      if (value instanceof ValueList) ((ValueList<?>)value).trimToSize();
    }
  }

  @SuppressWarnings("unchecked")
  private Collection<V> valuesOf(Object value) {
    return value instanceof ValueList ? Collections.unmodifiableList((ValueList<V>)value) : Collections.singletonList((V)value);
  }

  // Its own class, so a value that is itself a list is not taken for several values.
  private static final class ValueList<T> extends ArrayList<T> {
    ValueList() {
      super(2);
    }
  }
}
