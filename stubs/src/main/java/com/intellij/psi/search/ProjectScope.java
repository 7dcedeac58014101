// Stand-in for the host platform's ProjectScope: the standard search scopes of a project.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class ProjectScope {
  private ProjectScope() {
  }

  /** The project's library files; the stand-in knows no libraries, so the scope is empty. */
  public static @NotNull GlobalSearchScope getLibrariesScope(@NotNull Project project) {
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        return false;
      }
    };
  }
}
