// Stand-in for the host platform's FileUtil: file path helpers.
// Stand-in for the host platform's FileUtil: path helpers.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public class FileUtil {
  /** Whether {@code ancestor} is a parent of {@code file} (or the file itself unless strict). */
  public static boolean isAncestor(@NotNull File ancestor, @NotNull File file, boolean strict) {
    File parent = strict ? file.getAbsoluteFile().getParentFile() : file.getAbsoluteFile();
    File root = ancestor.getAbsoluteFile();
    while (parent != null) {
      if (parent.equals(root)) return true;
      parent = parent.getParentFile();
    }
    return false;
  }
}
