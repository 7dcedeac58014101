// Stand-in for the host platform's ProjectScopeBuilderImpl: the project's all scope (content and libraries) and libraries scope.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ProjectScopeBuilderImpl extends ProjectScopeBuilder {
  protected final Project myProject;

  public ProjectScopeBuilderImpl(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public @NotNull GlobalSearchScope buildAllScope() {
    return new ProjectAndLibrariesScope(myProject);
  }

  @Override
  public @NotNull GlobalSearchScope buildLibrariesScope() {
    ProjectAndLibrariesScope scope = new ProjectAndLibrariesScope(myProject) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return ProjectFileIndex.getInstance(myProject).isInLibrary(file);
      }
    };
    // The name is a fixed English string here; the platform reads the libraries scope's name from
    // its message bundle.
    scope.setDisplayName("Libraries");
    return scope;
  }
}
