// Stand-in for the host platform's ContainerUtil: collection factories.
// Stand-in for the host platform's ContainerUtil: collection helpers.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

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
  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) {
      if (condition.test(t)) return true;
    }
    return false;
  }

  public static <T> boolean exists(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    for (T t : array) {
      if (condition.test(t)) return true;
    }
    return false;
  }

  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) {
      if (condition.test(t)) return true;
    }
    return false;
  public static @NotNull <T> List<T> emptyList() {
    return List.of();
  }

  public static @NotNull <T> List<T> createConcurrentList() {
    return new CopyOnWriteArrayList<>();
  }
}
