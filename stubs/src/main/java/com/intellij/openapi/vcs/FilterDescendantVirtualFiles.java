// Stand-in for the host platform's FilterDescendantVirtualFiles: drops the files that lie under another file of the list.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class FilterDescendantVirtualFiles {
  private FilterDescendantVirtualFiles() {
  }

  public static void filter(@NotNull List<VirtualFile> files) {
    files.removeIf(file -> files.stream().anyMatch(other -> other != file && !other.equals(file) && VfsUtilCore.isAncestor(other, file, true)));
  }
}
