// Stand-in for the host platform's FunctionUtil: ready-made functions.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class FunctionUtil {
  private FunctionUtil() {
  }

  /** The function that gives null for every argument. */
  public static <A, B> @NotNull Function<A, B> nullConstant() {
    return a -> null;
  }
}
