package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A quick fix that does not track one element: subclasses tell whether it is available and apply
 * it to the file.
 */
public abstract class OCQuickFix implements IntentionAction {
  @NotNull
  protected abstract String getTextInternal();

  public abstract boolean isAvailable();

  protected abstract void invoke(@Nullable PsiFile file, @NotNull Project project);

  @NotNull
  @Override
  public String getText() {
    return getTextInternal();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    return isAvailable();
  }

  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    invoke(file, project);
  }
}
