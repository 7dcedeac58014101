// Stand-in for the host platform's ProjectFileIndex: a file is in content when it lies under the
// project's base directory; modules and content roots come from the workspace model; libraries from its file index.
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

  /** Whether a library root holds the file: an external file set of the workspace file index's contributors. */
  public boolean isInLibrary(@NotNull VirtualFile file) {
    return com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex.getInstance(project).findFileSet(file, true, false, true, true, false) != null;
  }

  public boolean isInSource(@NotNull VirtualFile file) {
    return isInContent(file);
  }

  /**
   * The module whose content holds the file: the module entity of the workspace model with the
   * innermost content root at or above the file; null when none holds it.
   */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.module.Module getModuleForFile(@NotNull VirtualFile file, boolean honorExclusion) {
    String path = file.getPath();
    String bestModule = null;
    int bestLength = -1;
    java.util.Iterator<com.intellij.platform.workspace.jps.entities.ModuleEntity> modules =
      com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project).getCurrentSnapshot()
        .entities(com.intellij.platform.workspace.jps.entities.ModuleEntity.class).iterator();
    while (modules.hasNext()) {
      com.intellij.platform.workspace.jps.entities.ModuleEntity module = modules.next();
      for (com.intellij.platform.workspace.jps.entities.ContentRootEntity root : module.getContentRoots()) {
        String rootPath = root.getUrl().getPresentableUrl();
        if ((path.equals(rootPath) || path.startsWith(rootPath + "/")) && rootPath.length() > bestLength) {
          bestModule = module.getName();
          bestLength = rootPath.length();
        }
      }
    }
    return bestModule == null ? null : com.intellij.openapi.module.ModuleManager.getInstance(project).findModuleByName(bestModule);
  }

  public static final class SERVICE {
    private SERVICE() {
    }

    public static @NotNull ProjectFileIndex getInstance(@NotNull Project project) {
      return ProjectFileIndex.getInstance(project);
    }
  }

  /** The content root holding the file: the innermost content root of the workspace model's modules at or above it; null when none holds it. */
  public @org.jetbrains.annotations.Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file) {
    String path = file.getPath();
    String bestRoot = null;
    java.util.Iterator<com.intellij.platform.workspace.jps.entities.ModuleEntity> modules =
      com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project).getCurrentSnapshot()
        .entities(com.intellij.platform.workspace.jps.entities.ModuleEntity.class).iterator();
    while (modules.hasNext()) {
      for (com.intellij.platform.workspace.jps.entities.ContentRootEntity root : modules.next().getContentRoots()) {
        String rootPath = root.getUrl().getPresentableUrl();
        if ((path.equals(rootPath) || path.startsWith(rootPath + "/")) && (bestRoot == null || rootPath.length() > bestRoot.length())) {
          bestRoot = rootPath;
        }
      }
    }
    return bestRoot == null ? null : com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(bestRoot);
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
