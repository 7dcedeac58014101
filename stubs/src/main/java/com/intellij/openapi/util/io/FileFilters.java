// Stand-in for the host platform's FileFilters: ready-made java.io.FileFilter instances.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.FileFilter;

public final class FileFilters {
  private FileFilters() {
  }

  /** Accepts files whose extension is the given one. */
  public static @NotNull FileFilter withExtension(@NotNull String extension) {
    return file -> FileUtilRt.extensionEquals(file.getName(), extension);
  }
}
