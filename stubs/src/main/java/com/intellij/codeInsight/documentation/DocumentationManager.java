// Stand-in for the host platform's DocumentationManager: resolves documentation links to elements; no
// documentation providers run here, so no link resolves.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DocumentationManager {
  private final Project myProject;

  private DocumentationManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull DocumentationManager getInstance(@NotNull Project project) {
    return new DocumentationManager(project);
  }

  public @Nullable PsiElement getTargetElement(@Nullable PsiElement context, @NotNull String url) {
    return null;
  }

  public void updateToolwindowContext() {
  }
}
