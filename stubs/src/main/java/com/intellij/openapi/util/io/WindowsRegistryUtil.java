// Stand-in for the host platform's WindowsRegistryUtil: reads the Windows registry (no registry here: null).
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WindowsRegistryUtil {
  private WindowsRegistryUtil() {
  }

  public static @Nullable String readRegistryDefault(@NotNull String key) {
    return null;
  }
}
