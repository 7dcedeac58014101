// Stand-in for the host platform's ConcurrencyUtil: helpers for concurrent maps.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ConcurrentMap;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  /** The value already under the key, else puts and returns the given one. */
  public static @NotNull <K, V> V cacheOrGet(@NotNull ConcurrentMap<K, V> map, @NotNull K key, @NotNull V defaultValue) {
    V prev = map.putIfAbsent(key, defaultValue);
    return prev == null ? defaultValue : prev;
  }

  /** An executor service that runs each task on the thread that submits it. */
  public static @NotNull java.util.concurrent.ExecutorService newSameThreadExecutorService() {
    return com.google.common.util.concurrent.MoreExecutors.newDirectExecutorService();
  }

  /** An executor with one daemon thread of the given name. */
  public static @NotNull java.util.concurrent.ExecutorService newSingleThreadExecutor(@NotNull String name) {
    return java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /** A scheduled executor with one daemon thread of the given name. */
  public static @NotNull java.util.concurrent.ScheduledExecutorService newSingleScheduledThreadExecutor(@NotNull String name) {
    return java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /** A runnable that runs the given one the first time only. */
  public static @org.jetbrains.annotations.NotNull Runnable once(@org.jetbrains.annotations.NotNull Runnable runnable) {
    java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
    return () -> {
      if (done.compareAndSet(false, true)) runnable.run();
    };
  }

  /** A factory of daemon threads with the given name. */
  public static @NotNull java.util.concurrent.ThreadFactory newNamedThreadFactory(@NotNull String name) {
    return r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    };
  }
}
