// Stand-in for the host platform's ArrayUtil: array helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class ArrayUtil extends ArrayUtilRt {
  public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  public static String @NotNull [] toStringArray(@NotNull Collection<String> collection) {
    return ArrayUtilRt.toStringArray(collection);
  }

  public static <T> boolean contains(@org.jetbrains.annotations.Nullable T o, T @NotNull ... objects) {
    for (T each : objects) {
      if (java.util.Objects.equals(each, o)) return true;
    }
    return false;
  }

  public static <T> @org.jetbrains.annotations.Nullable T getFirstElement(T @org.jetbrains.annotations.Nullable [] array) {
    return array == null || array.length == 0 ? null : array[0];
  }
}
