// Stand-in for the host platform's OSAgnosticPathUtil: path checks that accept both Unix and Windows forms.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

public final class OSAgnosticPathUtil {
  private OSAgnosticPathUtil() {
  }

  /** Absolute in either form: "/usr/x", "C:\x", "C:/x" or a UNC path "\\host\x". */
  public static boolean isAbsolute(@NotNull String path) {
    if (path.startsWith("/") || path.startsWith("\\\\")) return true;
    return path.length() >= 3 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' &&
           (path.charAt(2) == '/' || path.charAt(2) == '\\');
  }

  /** Starts with a drive letter and a colon, as "C:" or "C:/x". */
  public static boolean startsWithWindowsDrive(@NotNull String path) {
    return path.length() >= 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':';
  }
}
