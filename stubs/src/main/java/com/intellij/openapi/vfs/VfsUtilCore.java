// Stand-in for the host platform's VfsUtilCore: conversions between virtual and java.io files.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

public class VfsUtilCore {
  public static @NotNull File virtualToIoFile(@NotNull VirtualFile file) {
    return new File(file.getPath());
  }

  public static @NotNull String loadText(@NotNull VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), file.getCharset());
  }
}
