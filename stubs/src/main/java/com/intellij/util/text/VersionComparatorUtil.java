// Stand-in for the host platform's VersionComparatorUtil: compares version strings part by part.
package com.intellij.util.text;

import org.jetbrains.annotations.Nullable;

public final class VersionComparatorUtil {
  private VersionComparatorUtil() {
  }

  /** Compares the dot-, dash- or underscore-separated parts: numbers as numbers, other parts as text; a missing part is less. */
  public static int compare(@Nullable String v1, @Nullable String v2) {
    if (v1 == null) return v2 == null ? 0 : -1;
    if (v2 == null) return 1;
    String[] a = v1.split("[._\\-]");
    String[] b = v2.split("[._\\-]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      if (i >= a.length) return -1;
      if (i >= b.length) return 1;
      int result;
      if (a[i].matches("\\d+") && b[i].matches("\\d+")) {
        result = new java.math.BigInteger(a[i]).compareTo(new java.math.BigInteger(b[i]));
      }
      else {
        result = a[i].compareTo(b[i]);
      }
      if (result != 0) return result;
    }
    return 0;
  }
}
