// Stand-in for the host platform's CollectionFactory: maps and sets of particular kinds.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CollectionFactory {
  private CollectionFactory() {
  }

  public static @NotNull <K, V> Map<K, V> createSmallMemoryFootprintMap() {
    return new HashMap<>();
  }

  public static @NotNull <T> Set<T> createSmallMemoryFootprintSet() {
    return new java.util.HashSet<>();
  }

  public static @NotNull Set<String> createCaseInsensitiveStringSet() {
    return new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
  }

  /** A map whose string keys compare without regard to case, holding the given entries. */
  public static @NotNull Map<String, String> createCaseInsensitiveStringMap(@NotNull Map<String, String> source) {
    Map<String, String> result = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    result.putAll(source);
    return result;
  }

  public static <V> java.util.@org.jetbrains.annotations.NotNull Map<String, V> createFilePathMap() {
    return new java.util.HashMap<>();
  }

  public static @NotNull Set<String> createFilePathSet() {
    return new java.util.HashSet<>();
  }

  public static @NotNull <V> Map<String, V> createFilePathMap(int expectedSize) {
    return new java.util.HashMap<>(Math.max(expectedSize, 1));
  }

  /** Drops the spare capacity of a map made by this factory; the stand-in's maps keep none to drop. */
  public static <K, V> void trimMap(@NotNull Map<K, V> map) {
  }

  /** Trims the set's storage; nothing to do for the sets made here. */
  public static <T> void trimSet(@NotNull Set<T> set) {
  }

  public static @NotNull Set<String> createFilePathSet(@NotNull java.util.Collection<String> paths) {
    Set<String> result = createFilePathSet();
    result.addAll(paths);
    return result;
  }

  /** A concurrent map whose values the platform may drop under memory pressure; here a plain concurrent map. */
  public static <K, V> @org.jetbrains.annotations.NotNull java.util.concurrent.ConcurrentMap<K, V> createConcurrentSoftMap() {
    return new java.util.concurrent.ConcurrentHashMap<>();
  }
}
