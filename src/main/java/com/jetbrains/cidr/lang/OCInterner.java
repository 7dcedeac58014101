/*
 * Maps equal values to one shared instance. The backing store is either a concurrent weak-key,
 * weak-value map or an OCExperimentalInterner, chosen for every instance by a system property read
 * once at class load.
 */
package com.jetbrains.cidr.lang;

import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Interner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class OCInterner<T> extends Interner<T> {
  private static final boolean isExperimental = Boolean.getBoolean("cidr.memory.efficient.interner");

  private final ConcurrentMap<T, T> myCache;
  private final OCExperimentalInterner<T> myExperimentalInterner;


  public OCInterner() {
    myCache = isExperimental ? null : ContainerUtil.createConcurrentWeakKeyWeakValueMap();
    myExperimentalInterner = isExperimental ? new OCExperimentalInterner<>() : null;
  }

  @Override
  public @NotNull T intern(@NotNull T value) {
    if (isExperimental) {
      return myExperimentalInterner.intern(value);
    }

    // A plain lookup first avoids calling valueToStore when the value is already cached.
    T internedValue = myCache.get(value);
    if (internedValue != null) return internedValue;

    T valueToIntern = valueToStore(value);
    // cacheOrGet returns whichever instance won a concurrent insert, so racing callers get the
    // same object.
    return ConcurrencyUtil.cacheOrGet(myCache, valueToIntern, valueToIntern);
  }

  public void clear() {
    if (isExperimental) {
      myExperimentalInterner.clear();
    }
    else {
      myCache.clear();
    }
  }

  public @NotNull Set<T> getValues() {
    if (isExperimental) {
      return myExperimentalInterner.getValues();
    }
    // Copies into a new HashSet, so callers get a snapshot that later interning does not change.
    return new HashSet<>(myCache.values());
  }

  /**
   * Warning! Extremely dangerous API. Free to use only in a case if {@link #intern(T)} treats {@code T} like an opaque value which doesn't have any exposed entrails.
   */
  protected @NotNull T valueToStore(@NotNull T original) {
    return original;
  }
}
