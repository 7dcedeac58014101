// Stand-in for the host platform's Interner: hands back one shared instance for equal values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class Interner<T> {
  public abstract @NotNull T intern(@NotNull T name);

  public abstract void clear();

  public abstract @NotNull Set<T> getValues();

  /** An interner of strings: equal strings come back as one instance. */
  public static @org.jetbrains.annotations.NotNull Interner<String> createStringInterner() {
    return new Interner<>() {
      private final java.util.Map<String, String> myMap = new java.util.concurrent.ConcurrentHashMap<>();

      @Override
      public @org.jetbrains.annotations.NotNull String intern(@org.jetbrains.annotations.NotNull String name) {
        return myMap.computeIfAbsent(name, k -> k);
      }

      @Override
      public void clear() {
        myMap.clear();
      }

      @Override
      public @org.jetbrains.annotations.NotNull java.util.Set<String> getValues() {
        return java.util.Collections.unmodifiableSet(myMap.keySet());
      }
    };
  }
}
