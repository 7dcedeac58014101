// Stand-in for the host platform's CodeStyleStatusBarUIContributor: what the code style status bar widget shows for a file.
package com.intellij.psi.codeStyle.modifier;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CodeStyleStatusBarUIContributor {
  boolean areActionsAvailable(@NotNull VirtualFile file);

  AnAction @Nullable [] getActions(@NotNull PsiFile file);

  @Nullable String getActionGroupTitle();

  @NotNull String getStatusText(@NotNull PsiFile psiFile);

  @Nullable String getHint();

  @Nullable AnAction createDisableAction(@NotNull Project project);
}
