// Stand-in for the host platform's IntentionWrapper: an intention action offered as a fix, run on the file it was made for.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the platform class, this stub does not implement LocalQuickFix, so it cannot be given as
 * a problem's fix.
 */
public class IntentionWrapper implements IntentionAction {
  private final IntentionAction myAction;
  private final PsiFile myFile;

  public IntentionWrapper(@NotNull IntentionAction action, @NotNull PsiFile file) {
    myAction = action;
    myFile = file;
  }

  public @NotNull IntentionAction getAction() {
    return myAction;
  }

  @Override
  public @NotNull String getText() {
    return myAction.getText();
  }

  @Override
  public @NotNull String getFamilyName() {
    return myAction.getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    return myAction.isAvailable(project, editor, myFile);
  }

  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    myAction.invoke(project, editor, myFile);
  }

  @Override
  public boolean startInWriteAction() {
    return myAction.startInWriteAction();
  }
}
