// Stand-in for the host platform's ModuleUtilCore: which module holds a file, as the project's file index tells.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModuleUtilCore {
  private ModuleUtilCore() {
  }

  public static @Nullable Module findModuleForFile(@NotNull VirtualFile file, @NotNull Project project) {
    return com.intellij.openapi.roots.ProjectFileIndex.getInstance(project).getModuleForFile(file);
  }
}
