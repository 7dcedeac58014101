// Stand-in for the host platform's IOUtil: input/output helpers.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

public final class IOUtil {
  private IOUtil() {
  }

  public static boolean isAscii(@NotNull CharSequence str) {
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) >= 128) return false;
    }
    return true;
  }
}
