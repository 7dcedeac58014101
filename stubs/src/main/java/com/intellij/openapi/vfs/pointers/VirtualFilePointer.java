// Stand-in for the host platform's VirtualFilePointer: a reference to a file by URL that finds the file again when it appears.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface VirtualFilePointer {
  VirtualFilePointer[] EMPTY_ARRAY = new VirtualFilePointer[0];

  @NotNull String getFileName();

  @Nullable VirtualFile getFile();

  @NotNull String getUrl();

  @NotNull String getPresentableUrl();

  boolean isValid();
}
