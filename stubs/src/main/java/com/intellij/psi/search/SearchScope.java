// Stand-in for the host platform's SearchScope: a set of files.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class SearchScope {
  public abstract boolean contains(@NotNull VirtualFile file);

  /** Whether the file is in the scope; no file is. */
  public boolean accept(@org.jetbrains.annotations.Nullable VirtualFile file) {
    return file != null && contains(file);
  }
}
