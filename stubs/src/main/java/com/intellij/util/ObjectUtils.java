// Stand-in for the host platform's ObjectUtils: here only named sentinel objects.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  /** A unique object whose toString is the given name, e.g. for use as a lock. */
  /** A value that stands for null where null is not accepted (map keys, ...). */
  public static final Object NULL = sentinel("ObjectUtils.NULL");

  public static @NotNull Object sentinel(@NotNull String name) {
    return new Object() {
      @Override
      public String toString() {
        return name;
      }
    };
  }

  /** Binary search over indices [fromIndex, toIndex): the comparator tells how the element at an index compares with the key. */
  public static int binarySearch(int fromIndex, int toIndex, @NotNull java.util.function.IntUnaryOperator indexComparator) {
    int low = fromIndex;
    int high = toIndex - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      int cmp = indexComparator.applyAsInt(mid);
      if (cmp < 0) low = mid + 1;
      else if (cmp > 0) high = mid - 1;
      else return mid;
    }
    return -(low + 1);
  }

  public static <T> @NotNull T notNull(@org.jetbrains.annotations.Nullable T value, @NotNull T defaultValue) {
    return value == null ? defaultValue : value;
  }

  @SuppressWarnings("unchecked")
  public static <T> @org.jetbrains.annotations.Nullable T tryCast(@org.jetbrains.annotations.Nullable Object obj, @NotNull Class<T> clazz) {
    return clazz.isInstance(obj) ? (T)obj : null;
  }

  public static <T> @org.jetbrains.annotations.Nullable T chooseNotNull(@org.jetbrains.annotations.Nullable T first, @org.jetbrains.annotations.Nullable T second) {
    return first != null ? first : second;
  }

  /** The value, or null when the condition holds for it. */
  public static <T> @org.jetbrains.annotations.Nullable T nullizeByCondition(@org.jetbrains.annotations.Nullable T value,
                                                                             @NotNull java.util.function.Predicate<? super T> condition) {
    return condition.test(value) ? null : value;
  }
}
