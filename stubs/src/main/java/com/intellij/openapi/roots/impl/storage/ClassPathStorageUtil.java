// Stand-in for the host platform's ClassPathStorageUtil: how a module stores its class path (default storage here).
package com.intellij.openapi.roots.impl.storage;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

public final class ClassPathStorageUtil {
  public static final String DEFAULT_STORAGE = "default";

  private ClassPathStorageUtil() {
  }

  public static @NotNull String getStorageType(@NotNull Module module) {
    return DEFAULT_STORAGE;
  }
}
