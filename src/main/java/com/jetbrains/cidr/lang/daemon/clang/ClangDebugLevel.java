/*
 * Reads and writes the clangd debug verbosity kept in a registry key, ranking levels by priority
 * so callers can ask whether a level is enabled.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.openapi.util.registry.Registry;

import org.jetbrains.annotations.NotNull;

public enum ClangDebugLevel {
  OFF(0),
  WARN(1),
  INFO(2);

  private final int priority;

  ClangDebugLevel(final int priority) {
    this.priority = priority;
  }

  @NotNull
  public static ClangDebugLevel getCurrentLevel() {
    // Each call re-reads the registry, so a changed value takes effect at once.
    switch (Registry.get("clion.clang.clangd.debug").asString()) {
      case "false":
      case "0":
        return OFF;
      case "true":
      case "1":
        return WARN;
      case "2":
        return INFO;
    }
    // Any other text, such as "3", falls back to OFF.
    return OFF;
  }

  public static boolean isOff() {
    return getCurrentLevel() == OFF;
  }

  public static boolean isWarnOrMore() {
    return getCurrentLevel().priority >= WARN.priority;
  }

  public static boolean isInfoOrMore() {
    return getCurrentLevel().priority >= INFO.priority;
  }

  public static void setLevel(@NotNull final ClangDebugLevel level) {
    // Stores the numeric priority, which the switch above maps back: 0 to OFF, 1 to WARN, 2 to
    // INFO.
    Registry.get("clion.clang.clangd.debug").setValue(level.priority);
  }
}
