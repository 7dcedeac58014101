// Stand-in for the host platform's ProjectAndLibrariesScope: the project's content and library files, under a name the UI shows.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ProjectAndLibrariesScope extends GlobalSearchScope {
  private String myDisplayName = "Project and Libraries";

  public ProjectAndLibrariesScope(@NotNull Project project) {
    super(project);
  }

  @Override
  public boolean contains(@NotNull VirtualFile file) {
    ProjectFileIndex index = ProjectFileIndex.getInstance(getProject());
    return index.isInContent(file) || index.isInLibrary(file);
  }

  public void setDisplayName(@NotNull String displayName) {
    myDisplayName = displayName;
  }

  public @NotNull String getDisplayName() {
    return myDisplayName;
  }
}
