// Stand-in for the host platform's PathUtilRt: path string helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class PathUtilRt {
  private PathUtilRt() {
  }

  /** The path without its last name ("" when it has no separator). */
  public static @NotNull String getParentPath(@NotNull String path) {
    String p = path.replace('\\', '/');
    int end = p.endsWith("/") && p.length() > 1 ? p.length() - 1 : p.length();
    int index = p.lastIndexOf('/', end - 1);
    return index < 0 ? "" : index == 0 ? "/" : path.substring(0, index);
  }

  /** The last name of the path. */
  public static @NotNull String getFileName(@NotNull String path) {
    String p = path.replace('\\', '/');
    int end = p.endsWith("/") && p.length() > 1 ? p.length() - 1 : p.length();
    return p.substring(p.lastIndexOf('/', end - 1) + 1, end);
  }
}
