// Stand-in for the host platform's SuppressIntentionAction: an action that silences a warning at an element.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class SuppressIntentionAction implements IntentionAction, Iconable {
  public static final SuppressIntentionAction[] EMPTY_ARRAY = new SuppressIntentionAction[0];

  private String myText = "";

  @Override
  public @NotNull String getText() {
    return myText;
  }

  protected void setText(@NotNull String text) {
    myText = text;
  }

  @Override
  public Icon getIcon(int flags) {
    return null;
  }

  public abstract void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException;

  public abstract boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element);

  /** Runs on the file itself; the caret is not tracked here. */
  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    if (file != null) invoke(project, editor, (PsiElement)file);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    // Asks about the whole file, where the platform finds the element under the caret and asks
    // about that.
    return file != null && isAvailable(project, editor, (PsiElement)file);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
