// Stand-in for the host platform's PathManager: the home, system and config directories of the application.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public final class PathManager {
  private PathManager() {
  }

  /** The directory named by the "idea.home.path" property, else the working directory. */
  public static @NotNull String getHomePath() {
    String path = System.getProperty("idea.home.path");
    return path != null ? path : Path.of("").toAbsolutePath().toString();
  }

  /** The "lib" directory under the home directory. */
  public static @NotNull String getLibPath() {
    return Path.of(getHomePath(), "lib").toString();
  }

  /** The same directory PathManagerEx.getAppSystemDir names. */
  public static @NotNull String getSystemPath() {
    return PathManagerEx.getAppSystemDir().toString();
  }

  public static @NotNull Path getSystemDir() {
    return PathManagerEx.getAppSystemDir();
  }

  /** The directory named by the "idea.log.path" property, else "log" under the system directory. */
  public static @NotNull String getLogPath() {
    String path = System.getProperty("idea.log.path");
    return path != null ? path : PathManagerEx.getAppSystemDir().resolve("log").toString();
  }

  public static @NotNull Path getLogDir() {
    return Path.of(getLogPath());
  }

  /** The directory named by the "idea.plugins.path" property, else "plugins" under the system directory. */
  public static @NotNull String getPluginsPath() {
    String path = System.getProperty("idea.plugins.path");
    return path != null ? path : PathManagerEx.getAppSystemDir().resolve("plugins").toString();
  }
}
