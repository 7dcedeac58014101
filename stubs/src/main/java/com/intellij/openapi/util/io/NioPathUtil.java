// Stand-in for the host platform's NioPathUtil: turns a path string into a java.nio Path.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public final class NioPathUtil {
  private NioPathUtil() {
  }

  /** The path, or null when the string is no valid path. */
  public static @Nullable Path toNioPathOrNull(@NotNull String path) {
    try {
      return Path.of(path);
    }
    catch (InvalidPathException e) {
      return null;
    }
  }
}
