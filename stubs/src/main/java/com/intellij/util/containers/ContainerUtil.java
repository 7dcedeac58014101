// Stand-in for the host platform's ContainerUtil: collection factories.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ContainerUtil {
  private ContainerUtil() {
  }

  public static @NotNull <T> Set<T> newConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }

  public static @NotNull <K, V> ConcurrentMap<K, V> newConcurrentMap() {
    return new ConcurrentHashMap<>();
  }

  public static @NotNull <T> List<T> emptyList() {
    return Collections.emptyList();
  }
}
