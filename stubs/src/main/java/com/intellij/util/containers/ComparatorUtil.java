// Stand-in for the host platform's ComparatorUtil: comparisons that allow nulls.
package com.intellij.util.containers;

import java.util.Objects;

public final class ComparatorUtil {
  private ComparatorUtil() {
  }

  public static boolean equalsNullable(Object a, Object b) {
    return Objects.equals(a, b);
  }
}
