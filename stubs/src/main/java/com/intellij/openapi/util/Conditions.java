// Stand-in for the host platform's Conditions: ready-made conditions.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public final class Conditions {
  private Conditions() {
  }

  public static <T> @NotNull Condition<T> alwaysTrue() {
    return t -> true;
  }
}
