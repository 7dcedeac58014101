// Stand-in for the C/C++ language engine's OCHeaderContextCache: the engine's cached header inclusion contexts are not
// here, so there is nothing to invalidate.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCHeaderContextCache {
  private OCHeaderContextCache() {
  }

  /** Drops the cached header contexts of every file but [file] (of every file when it is null). */
  public static void invalidateHeaderContextsExcept(@Nullable VirtualFile file, @NotNull Project project) {
  }
}
