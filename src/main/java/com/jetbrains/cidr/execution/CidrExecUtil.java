package com.jetbrains.cidr.execution;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the environment of launched processes.
 */
public final class CidrExecUtil {
  private CidrExecUtil() {
  }

  /**
   * Adds the path to the path list in the variable (separated by the platform's path separator),
   * unless the list has it already.
   */
  public static void appendSearchPath(@NotNull Map<String, String> env, @NotNull @NonNls String name, @NotNull String path) {
    String current = env.get(name);
    if (current == null || current.isEmpty()) {
      env.put(name, path);
      return;
    }
    for (String each : current.split(File.pathSeparator)) {
      if (each.equals(path)) return;
    }
    env.put(name, current + File.pathSeparator + path);
  }

  /**
   * Lets the program find the frameworks and libraries built beside it, as Xcode does: the build
   * products folder is added to DYLD_FRAMEWORK_PATH and DYLD_LIBRARY_PATH. Nothing for a null path.
   */
  public static void appendBuildPathVars(@NotNull Map<String, String> env, @Nullable String buildPath) {
    if (buildPath == null || buildPath.isEmpty()) return;
    appendSearchPath(env, "DYLD_FRAMEWORK_PATH", buildPath);
    appendSearchPath(env, "DYLD_LIBRARY_PATH", buildPath);
  }

  /**
   * Sets the variable unless it has a value already.
   */
  public static void setIfAbsent(@NotNull Map<String, String> env, @NotNull @NonNls String name, @NotNull String value) {
    env.putIfAbsent(name, value);
  }
}
