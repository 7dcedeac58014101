// Stand-in for the host platform's IntentionAction: a fix or action offered at the caret.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntentionAction {
  @NotNull String getText();

  @NotNull String getFamilyName();

  boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file);

  void invoke(@NotNull Project project, Editor editor, PsiFile file);

  default boolean startInWriteAction() {
    return true;
  }

  /** The element that must be writable for the action to run; the file by default. */
  default @Nullable com.intellij.psi.PsiElement getElementToMakeWritable(@NotNull PsiFile currentFile) {
    return currentFile;
  }
}
