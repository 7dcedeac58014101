// Stand-in for the host platform's ProjectFileIndex: a file is in content when it lies under the
// project's base directory; no libraries are known.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ProjectFileIndex {
  private final Project project;

  public ProjectFileIndex(@NotNull Project project) {
    this.project = project;
  }

  public static @NotNull ProjectFileIndex getInstance(@NotNull Project project) {
    return ProjectRootManager.getInstance(project).getFileIndex();
  }

  public boolean isInContent(@NotNull VirtualFile file) {
    String base = project.getBasePath();
    return base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
  }

  public boolean isInLibrary(@NotNull VirtualFile file) {
    return false;
  }

  public boolean isInSource(@NotNull VirtualFile file) {
    return isInContent(file);
  }

  /** The module whose content holds the file; no modules are known here. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file, boolean honorExclusion) {
    return null;
  }

  public static final class SERVICE {
    private SERVICE() {
    }

    public static @NotNull ProjectFileIndex getInstance(@NotNull Project project) {
      return ProjectFileIndex.getInstance(project);
    }
  }

  /** The content root holding the file; no content roots are known here. */
  public @org.jetbrains.annotations.Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file) {
    return null;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file) {
    return getModuleForFile(file, true);
  }

  /** The source root holding the file; the stand-in project has no source roots. */
  public @org.jetbrains.annotations.Nullable VirtualFile getSourceRootForFile(@NotNull VirtualFile file) {
    return null;
  }

  public boolean isInSourceContent(@NotNull VirtualFile file) {
    return isInSource(file);
  }

  /** Nothing is excluded here: no module marks excluded folders. */
  public boolean isExcluded(@NotNull VirtualFile file) {
    return false;
  }
}
