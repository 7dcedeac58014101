// Stand-in for the C/C++ language engine's OCImportGraph: which files include which; the preprocessor engine that
// records inclusions is not here, so no file is known to include another.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public class OCImportGraph {
  public static @NotNull OCImportGraph getInstance(@NotNull Project project) {
    return new OCImportGraph();
  }

  /** The files that include [file] directly. */
  public @NotNull Collection<VirtualFile> findImmediateIncludingFiles(@NotNull VirtualFile file, boolean includeNonSources) {
    return List.of();
  }
}
