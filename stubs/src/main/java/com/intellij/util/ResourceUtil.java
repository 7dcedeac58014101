// Stand-in for the host platform's ResourceUtil: reading resources of a class loader.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ResourceUtil {
  private ResourceUtil() {
  }

  public static @Nullable InputStream getResourceAsStream(@NotNull ClassLoader loader, @NotNull String basePath, @NotNull String fileName) {
    return loader.getResourceAsStream(basePath + "/" + fileName);
  }

  public static @NotNull String loadText(@NotNull InputStream in) throws IOException {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
