// Stand-in for the C/C++ language engine's file-wide highlighter: whether a file is one of the project's own files (computed by the engine's project model).
package com.jetbrains.cidr.lang.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class OCFileWideHighlighter {
  private OCFileWideHighlighter() {
  }

  public static boolean isProjectFileFast(@NotNull VirtualFile file) {
    return false;
  }

  public static boolean isProjectFile(@NotNull Project project, @NotNull VirtualFile file) {
    return false;
  }
}
