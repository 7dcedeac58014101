// Stand-in for the host platform's ProjectRootsUtil: finds the source folder of a module for a root; the stand-in
// modules have no source folders.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectRootsUtil {
  private ProjectRootsUtil() {
  }

  public static @Nullable SourceFolder findSourceFolder(@NotNull Module module, @NotNull VirtualFile root) {
    return null;
  }
}
