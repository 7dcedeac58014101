package com.jetbrains.cidr.lang;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Interner that holds its values weakly: a value no one else refers to any more is dropped.
 */
public class OCExperimentalInterner<T> {
  private final WeakHashMap<T, WeakReference<T>> myValues = new WeakHashMap<>();

  public synchronized @NotNull T intern(@NotNull T value) {
    WeakReference<T> ref = myValues.get(value);
    T interned = ref != null ? ref.get() : null;
    if (interned != null) return interned;
    myValues.put(value, new WeakReference<>(value));
    return value;
  }

  public synchronized void clear() {
    myValues.clear();
  }

  public synchronized @NotNull Set<T> getValues() {
    return new HashSet<>(myValues.keySet());
  }
}
