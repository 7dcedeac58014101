// Stand-in for the host platform's path helper: the application's system (cache) directory.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public final class PathManagerEx {
  /** The directory named by the "idea.system.path" property, else "system" under the temp directory. */
  public static @NotNull Path getAppSystemDir() {
    String path = System.getProperty("idea.system.path");
    return path != null ? Path.of(path) : Path.of(System.getProperty("java.io.tmpdir"), "system");
  }
}
