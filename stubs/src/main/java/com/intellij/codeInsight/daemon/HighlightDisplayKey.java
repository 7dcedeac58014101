// Stand-in for the host platform's HighlightDisplayKey: the key of one registered inspection, by short name.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HighlightDisplayKey {
  private static final Map<String, HighlightDisplayKey> KEYS = new ConcurrentHashMap<>();

  private final String myName;

  private HighlightDisplayKey(@NotNull String name) {
    myName = name;
  }

  /** The key of an inspection registered under the name; none is registered here until asked for by register. */
  public static @Nullable HighlightDisplayKey find(@NotNull String name) {
    return KEYS.get(name);
  }

  public static @NotNull HighlightDisplayKey register(@NotNull String name) {
    return KEYS.computeIfAbsent(name, HighlightDisplayKey::new);
  }

  @Override
  public String toString() {
    return myName;
  }
}
