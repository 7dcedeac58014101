// Stand-in for the host platform's VirtualFileManager: looks files up in the local file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public class VirtualFileManager {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  public static @NotNull VirtualFileManager getInstance() {
    return INSTANCE;
  }

  public @Nullable VirtualFile findFileByNioPath(@NotNull Path path) {
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }

  public @Nullable VirtualFile refreshAndFindFileByNioPath(@NotNull Path path) {
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
  }
}
