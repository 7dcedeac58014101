// Stand-in for the host platform's VirtualFileManager: finds files by URL in the local file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFileManager {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  public static @NotNull VirtualFileManager getInstance() {
    return INSTANCE;
  }

  public @Nullable VirtualFile findFileByUrl(@NotNull String url) {
    String prefix = "file://";
    if (!url.startsWith(prefix)) return null;
    return LocalFileSystem.getInstance().findFileByPath(url.substring(prefix.length()));
  }

  public @Nullable VirtualFile findFileByNioPath(@NotNull java.nio.file.Path path) {
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }

  public @Nullable VirtualFile refreshAndFindFileByNioPath(@NotNull java.nio.file.Path path) {
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
  }
}
