// Stand-in for the host platform's VirtualFileSystem.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFileSystem {
  public abstract @NotNull String getProtocol();

  public abstract @Nullable VirtualFile findFileByPath(@NotNull String path);

  public abstract @Nullable VirtualFile refreshAndFindFileByPath(@NotNull String path);

  public abstract void refresh(boolean asynchronous);

  /** Whether names in this file system differ by case; true unless the file system says otherwise. */
  public boolean isCaseSensitive() {
    return true;
  }

  /** Deletes the file; a file system that cannot delete says so. */
  public void deleteFile(Object requestor, @NotNull VirtualFile vFile) throws java.io.IOException {
    throw new java.io.IOException("Cannot delete " + vFile.getPath() + " in " + getProtocol());
  }
}
