// Stand-in for the host platform's ObjectUtils: here only named sentinel objects.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  /** A unique object whose toString is the given name, e.g. for use as a lock. */
  public static @NotNull Object sentinel(@NotNull String name) {
    return new Object() {
      @Override
      public String toString() {
        return name;
      }
    };
  }
}
