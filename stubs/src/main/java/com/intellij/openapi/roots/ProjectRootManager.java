// Stand-in for the host platform's ProjectRootManager.
package com.intellij.openapi.roots;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class ProjectRootManager {
  private final ProjectFileIndex fileIndex;

  public ProjectRootManager(@NotNull Project project) {
    fileIndex = new ProjectFileIndex(project);
  }

  public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public @NotNull ProjectFileIndex getFileIndex() {
    return fileIndex;
  }

  /** The project's content roots; none are known here. */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentRoots() {
    // Always empty in this stub, unlike the platform, which returns the modules' content roots.
    return com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY;
  }
}
