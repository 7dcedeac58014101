// Stand-in for the host platform's PathEnvironmentVariableUtil: splits a PATH value into its directories.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() {
  }

  public static @NotNull List<String> getPathDirs(@Nullable String pathEnvVarValue) {
    List<String> result = new ArrayList<>();
    if (pathEnvVarValue == null) return result;
    for (String dir : pathEnvVarValue.split(File.pathSeparator)) {
      if (!dir.isEmpty()) result.add(dir);
    }
    return result;
  }

  /** The first executable file of this name in the PATH folders, or null. */
  public static @Nullable File findInPath(@NotNull String fileBaseName) {
    for (String dir : getPathDirs(System.getenv("PATH"))) {
      File file = new File(dir, fileBaseName);
      if (file.isFile() && file.canExecute()) return file;
    }
    return null;
  }

  /** On Windows: the path of the named program found in PATH, trying each PATHEXT extension; else the default. */
  @Contract("_, !null -> !null")
  public static @Nullable String findExecutableInWindowsPath(@NotNull String exePath, @Nullable String defaultPath) {
    String pathExt = System.getenv("PATHEXT");
    List<String> extensions = new ArrayList<>(List.of(""));
    if (pathExt != null) extensions.addAll(List.of(pathExt.split(";")));
    for (String extension : extensions) {
      File file = findInPath(exePath + extension.toLowerCase(java.util.Locale.ROOT));
      if (file != null) return file.getPath();
    }
    return defaultPath;
  }
}
