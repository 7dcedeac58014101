// Stand-in for the host platform's ArrayUtil: array helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Array helpers; prepend and mergeArrays copy the first array with Arrays.copyOf, so the result
 * keeps that array's runtime component type.
 */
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

  public static <T> T @NotNull [] prepend(T element, T @NotNull [] array) {
    T[] result = java.util.Arrays.copyOf(array, array.length + 1);
    System.arraycopy(array, 0, result, 1, array.length);
    result[0] = element;
    return result;
  }

  public static <T> @org.jetbrains.annotations.Nullable T getFirstElement(T @org.jetbrains.annotations.Nullable [] array) {
    return array == null || array.length == 0 ? null : array[0];
  }

  /** The elements of both arrays, in order, in an array of the first one's type. */
  public static <T> T @org.jetbrains.annotations.NotNull [] mergeArrays(T @org.jetbrains.annotations.NotNull [] a1, T @org.jetbrains.annotations.NotNull ... a2) {
    T[] result = java.util.Arrays.copyOf(a1, a1.length + a2.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }
}
