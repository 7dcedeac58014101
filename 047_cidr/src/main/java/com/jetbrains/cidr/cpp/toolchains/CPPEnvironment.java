package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The environment a toolchain runs in: how its command lines are quoted and how its paths map to
 * local files. This one is the local machine: paths are local already.
 */
public class CPPEnvironment extends CidrToolEnvironment {
  public @NotNull CidrCompilerSwitches.Format getFlagsFormat() {
    return SystemInfo.isWindows ? CidrCompilerSwitches.Format.WINDOWS_SHELL : CidrCompilerSwitches.Format.BASH_SHELL;
  }

  public @NotNull String toLocalPath(@NotNull String path) {
    return path;
  }

  /** A relative path is taken against baseDir (when given). */
  public @Nullable String toLocalPath(@Nullable File baseDir, @NotNull String path) {
    File file = new File(toLocalPath(path));
    if (!file.isAbsolute() && baseDir != null) file = new File(baseDir, file.getPath());
    return file.getPath();
  }

  /**
   * A path with a separator is taken against baseDir; a bare name is looked up on the PATH.
   */
  public @NotNull ExecutablePath resolveEnvPathToLocalExecutable(@Nullable File baseDir, @NotNull String path) {
    if (path.contains("/") || path.contains(File.separator)) {
      String local = toLocalPath(baseDir, path);
      File file = new File(local == null ? path : local);
      return new ExecutablePath(file.getPath(), file.isFile() && file.canExecute());
    }
    String pathVariable = System.getenv("PATH");
    if (pathVariable != null) {
      for (String dir : pathVariable.split(File.pathSeparator)) {
        if (dir.isEmpty()) continue;
        for (String suffix : SystemInfo.isWindows ? new String[]{"", ".exe", ".cmd", ".bat"} : new String[]{""}) {
          File candidate = new File(dir, path + suffix);
          if (candidate.isFile() && candidate.canExecute()) return new ExecutablePath(candidate.getPath(), true);
        }
      }
    }
    return new ExecutablePath(path, false);
  }

  /** An executable path in local terms, and whether an executable file stands there. */
  public static final class ExecutablePath {
    private final String path;
    private final boolean resolvedToExecutable;

    public ExecutablePath(@NotNull String path, boolean resolvedToExecutable) {
      this.path = path;
      this.resolvedToExecutable = resolvedToExecutable;
    }

    public @NotNull String getPath() {
      return path;
    }

    public boolean isResolvedToExecutable() {
      return resolvedToExecutable;
    }
  }

  /** The machine the toolchain runs on: here the local one. */
  public @NotNull com.jetbrains.cidr.system.HostMachine getHostMachine() {
    return com.jetbrains.cidr.system.LocalHost.INSTANCE;
  }
}
