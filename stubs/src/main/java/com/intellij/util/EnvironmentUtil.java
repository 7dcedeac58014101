// Stand-in for the host platform's EnvironmentUtil: the IDE process's environment.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public final class EnvironmentUtil {
  private EnvironmentUtil() {
  }

  public static @Nullable String getValue(@NotNull String name) {
    return System.getenv(name);
  }

  public static @NotNull Map<String, String> getEnvironmentMap() {
    return System.getenv();
  }
}
