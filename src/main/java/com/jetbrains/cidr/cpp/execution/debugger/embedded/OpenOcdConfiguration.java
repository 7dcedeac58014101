package com.jetbrains.cidr.cpp.execution.debugger.embedded;

import org.jetbrains.annotations.NotNull;

public final class OpenOcdConfiguration {
  private OpenOcdConfiguration() {
  }

  /**
   * Turns an enum constant name into display text: "UPDATED_ONLY" gives "Updated only".
   */
  public static @NotNull String toBeautyString(@NotNull String name) {
    String words = name.replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
    if (words.isEmpty()) return words;
    return Character.toUpperCase(words.charAt(0)) + words.substring(1);
  }
}
