// Stand-in for the host platform's JarFileSystem: no archive is opened as a file tree here, so no archive has a root.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JarFileSystem {
  private static final JarFileSystem INSTANCE = new JarFileSystem();

  public static @NotNull JarFileSystem getInstance() {
    return INSTANCE;
  }

  public @Nullable VirtualFile getJarRootForLocalFile(@NotNull VirtualFile file) {
    return null;
  }
}
