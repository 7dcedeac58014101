/*
 * Both IntentionAction entry points go through getElement, which yields the stored element only
 * while it is still valid. A fix kept after its part of the tree was rebuilt therefore turns
 * unavailable and does nothing when run. Subclasses supply the text through getTextInternal and do
 * the change in invoke(file, element). The name shown equals that text.
 */
package com.jetbrains.cidr.lang.quickfixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A quick fix about one syntax tree element; it is offered while that element is valid.
 */
public abstract class OCPsiElementQuickFix<T extends PsiElement> implements IntentionAction {
  @NotNull private final T myElement;

  protected OCPsiElementQuickFix(@NotNull T element) {
    myElement = element;
  }

  @Nullable
  protected T getElement() {
    // Gives null once the element has been invalidated, for example by an edit that reparsed its
    // part of the file; every caller in this class checks for that.
    return myElement.isValid() ? myElement : null;
  }

  @NotNull
  protected abstract String getTextInternal();

  @NotNull
  public String getName() {
    return getText();
  }

  @NotNull
  @Override
  public String getText() {
    return getTextInternal();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    return getElement() != null;
  }

  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    invoke(file, project);
  }

  /** Runs the fix on its element while that is valid. */
  protected void invoke(@Nullable PsiFile file, @NotNull Project project) {
    T element = getElement();
    if (element != null) invoke(file, element);
  }

  /**
   * The default does nothing; subclasses override it to make the change, and they receive only an
   * element that was valid when checked.
   */
  protected void invoke(@Nullable PsiFile file, @NotNull T element) {
  }

  public boolean isSupportedInBatchMode() {
    return true;
  }
}
