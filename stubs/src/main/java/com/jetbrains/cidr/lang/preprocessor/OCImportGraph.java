// Stand-in for the C/C++ language engine's OCImportGraph (the project's include graph): the preprocessor engine that
// records inclusions is not here, so no graph is built, no header has known roots and no file is known to include another.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public final class OCImportGraph {
  private static final OCImportGraph INSTANCE = new OCImportGraph();

  public static @NotNull OCImportGraph getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** The source files that include the header, directly or not. */
  public @NotNull Collection<VirtualFile> getAllHeaderRoots(@NotNull VirtualFile header) {
    return Collections.emptyList();
  }

  /** The files that include [file] directly. */
  public @NotNull Collection<VirtualFile> findImmediateIncludingFiles(@NotNull VirtualFile file, boolean includeNonSources) {
    return Collections.emptyList();
  }
}
