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

  /** The files under the project's base directory. Scopes of one project are equal. */
  public static @NotNull GlobalSearchScope getContentScope(@NotNull Project project) {
    return new ContentScope(project);
  }

  private static final class ContentScope extends GlobalSearchScope {
    ContentScope(@NotNull Project project) {
      super(project);
    }

    @Override
    public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
      String base = getProject() == null ? null : getProject().getBasePath();
      return base != null && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ContentScope other && other.getProject() == getProject();
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(getProject());
    }
  }

  /** The project's own files: those under its base directory. */
  public static @NotNull GlobalSearchScope getProjectScope(@NotNull Project project) {
    return getContentScope(project);
  }
}
