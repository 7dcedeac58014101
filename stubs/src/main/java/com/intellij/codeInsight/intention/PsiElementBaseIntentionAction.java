// Stand-in for the host platform's PsiElementBaseIntentionAction: an intention offered for the syntax tree element at the caret.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This stub implements IntentionAction directly, unlike the platform class, which extends
 * BaseIntentionAction, so getText and setText are declared here.
 */
public abstract class PsiElementBaseIntentionAction implements IntentionAction {
  private String myText = "";

  @Override
  public @NotNull String getText() {
    return myText;
  }

  protected void setText(@NotNull String text) {
    myText = text;
  }

  public abstract boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element);

  public abstract void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException;

  private static @Nullable PsiElement getElement(@Nullable Editor editor, @Nullable PsiFile file) {
    if (editor == null || file == null) return null;
    return file.findElementAt(editor.getCaretModel().getOffset());
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    PsiElement element = getElement(editor, file);
    return element != null && isAvailable(project, editor, element);
  }

  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    PsiElement element = getElement(editor, file);
    if (element != null) invoke(project, editor, element);
  }
}
