// Stand-in for the host platform's FileContent: the file an indexer is given.
package com.intellij.util.indexing;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface FileContent {
  @NotNull VirtualFile getFile();

  default @NotNull String getFileName() {
    return getFile().getName();
  }
}
