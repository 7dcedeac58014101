// Stand-in for the host platform's PathUtil: path string helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class PathUtil {
  private PathUtil() {
  }

  public static @NotNull String toSystemIndependentName(@NotNull String path) {
    return path.replace('\\', '/');
  }

  public static @NotNull String getFileName(@NotNull String path) {
    String p = toSystemIndependentName(path);
    int end = p.endsWith("/") && p.length() > 1 ? p.length() - 1 : p.length();
    return p.substring(p.lastIndexOf('/', end - 1) + 1, end);
  }

  /** The part of the name after its last dot; null when it has no dot. */
  public static @org.jetbrains.annotations.Nullable String getFileExtension(@NotNull String name) {
    int index = name.lastIndexOf('.');
    return index < 0 ? null : name.substring(index + 1);
  }

  /** The name with the characters a file name cannot hold, and spaces, replaced by '_' (dots stay). */
  public static @NotNull String suggestFileName(@NotNull String text) {
    return suggestFileName(text, true, false);
  }

  /** The name with the characters a file name cannot hold (and, if asked, spaces and dots) replaced by '_'. */
  public static @NotNull String suggestFileName(@NotNull String text, boolean allowDots, boolean allowSpaces) {
    StringBuilder result = new StringBuilder();
    for (char c : text.toCharArray()) {
      boolean bad = "/\\:*?\"<>|".indexOf(c) >= 0 || c < 32 || (!allowDots && c == '.') || (!allowSpaces && Character.isWhitespace(c));
      result.append(bad ? '_' : c);
    }
    return result.toString();
  }

  /** Whether the name can be a file name: not empty, no path separators or NUL, not "." or "..". */
  public static boolean isValidFileName(@NotNull String fileName) {
    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) return false;
    for (int i = 0; i < fileName.length(); i++) {
      char c = fileName.charAt(i);
      if (c == '/' || c == '\\' || c == 0) return false;
    }
    return true;
  }
}
