// Stand-in for the host platform's StandardPatterns: combinations of patterns.
package com.intellij.patterns;

import org.jetbrains.annotations.NotNull;

public class StandardPatterns {
  /** Matches what any of the patterns matches. */
  @SafeVarargs
  public static <T> @NotNull ElementPattern<T> or(@NotNull ElementPattern<? extends T> @NotNull ... patterns) {
    return PlatformPatterns.or(patterns);
  }
}
