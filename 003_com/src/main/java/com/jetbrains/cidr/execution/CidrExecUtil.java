package com.jetbrains.cidr.execution;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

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
}
