// Stand-in for the host platform's CharArrayUtil: scanning of character sequences.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public final class CharArrayUtil {
  private CharArrayUtil() {
  }

  /** The first offset from the given one whose character is not among the characters given, or the length. */
  public static int shiftForward(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    while (offset < buffer.length() && chars.indexOf(buffer.charAt(offset)) >= 0) offset++;
    return offset;
  }

  /** The last offset at or before the given one whose character is not among the characters given, or -1. */
  public static int shiftBackward(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    if (offset >= buffer.length()) offset = buffer.length() - 1;
    while (offset >= 0 && chars.indexOf(buffer.charAt(offset)) >= 0) offset--;
    return offset;
  }
}
