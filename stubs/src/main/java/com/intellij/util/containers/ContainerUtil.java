// Stand-in for the host platform's ContainerUtil: collection helpers.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class ContainerUtil {
  private ContainerUtil() {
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

  public static @NotNull <T> List<T> emptyList() {
    return List.of();
  }

  public static @NotNull <T> List<T> createConcurrentList() {
    return new CopyOnWriteArrayList<>();
  }
}
