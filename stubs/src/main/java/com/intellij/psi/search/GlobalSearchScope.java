// Stand-in for the host platform's GlobalSearchScope: a set of project files.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GlobalSearchScope extends SearchScope {
  public static @NotNull GlobalSearchScope allScope(@NotNull Project project) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return true;
      }
    };
  }

  public static @NotNull GlobalSearchScope projectScope(@NotNull Project project) {
    // Here the project scope holds every file, libraries included; the platform's project scope
    // holds only the project's own content.
    return allScope(project);
  }

  private final Project project;

  protected GlobalSearchScope() {
    this(null);
  }

  protected GlobalSearchScope(@Nullable Project project) {
    this.project = project;
  }
  public @Nullable Project getProject() {
    return project;
  }
}
