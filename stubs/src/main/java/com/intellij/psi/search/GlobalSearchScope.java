// Stand-in for the host platform's GlobalSearchScope: the set of files a search looks at.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GlobalSearchScope {
  private final Project project;

  protected GlobalSearchScope(@Nullable Project project) {
    this.project = project;
  }

  public @Nullable Project getProject() {
    return project;
  }

  public static @NotNull GlobalSearchScope projectScope(@NotNull Project project) {
    return new GlobalSearchScope(project) {
    };
  }
}
