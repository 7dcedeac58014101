// Stand-in for the host platform's HighlightingLevelManager: how much of a file is highlighted (all of it here).
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class HighlightingLevelManager {
  private final Project myProject;

  private HighlightingLevelManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull HighlightingLevelManager getInstance(@NotNull Project project) {
    return new HighlightingLevelManager(project);
  }

  public boolean shouldHighlight(@NotNull PsiElement psiRoot) {
    return !myProject.isDisposed();
  }

  public boolean shouldInspect(@NotNull PsiElement psiRoot) {
    return !myProject.isDisposed();
  }
}
