// Stand-in for the host platform's Comparing: null-safe comparisons.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class Comparing {
  private Comparing() {
  }

  public static <T> boolean equal(@Nullable T arg1, @Nullable T arg2) {
    return Objects.equals(arg1, arg2);
  }

  public static boolean strEqual(@Nullable String arg1, @Nullable String arg2) {
    return Objects.equals(arg1 == null ? "" : arg1, arg2 == null ? "" : arg2);
  }

  /** Compares two values, a null one first. */
  public static <T extends Comparable<? super T>> int compare(@Nullable T o1, @Nullable T o2) {
    if (o1 == o2) return 0;
    if (o1 == null) return -1;
    if (o2 == null) return 1;
    return o1.compareTo(o2);
  }

  /** Compares two texts, ignoring case unless [caseSensitive]; two nulls are equal. */
  public static boolean equal(@Nullable String arg1, @Nullable String arg2, boolean caseSensitive) {
    if (arg1 == null || arg2 == null) return arg1 == arg2;
    return caseSensitive ? arg1.equals(arg2) : arg1.equalsIgnoreCase(arg2);
  }
}
