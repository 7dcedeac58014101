// Stand-in for the host platform's FileUtilRt: path and extension helpers.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

public class FileUtilRt {
  public static @NotNull String getExtension(@NotNull String fileName) {
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  public static @NotNull String toSystemIndependentName(@NotNull String path) {
    return path.replace('\\', '/');
  }
}
