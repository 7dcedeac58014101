// Stand-in for the C/C++ language engine's HeadersSearchRootProcessor: visits the files under a header search root.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface HeadersSearchRootProcessor {
  default boolean shouldSkip(@NotNull VirtualFile file) {
    return false;
  }

  boolean process(@NotNull VirtualFile file);
}
