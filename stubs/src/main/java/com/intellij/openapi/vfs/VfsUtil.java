// Stand-in for the host platform's VfsUtil.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public class VfsUtil {
  public static @Nullable VirtualFile findFile(@NotNull Path file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByNioFile(file);
  }
}
