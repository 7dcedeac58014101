// Stand-in for the C/C++ language engine's OCConvertIfToTernaryIntentionAction: the intention that rewrites an if statement as
// a conditional expression; the rewrite works on the engine's syntax trees, which are not here, so it is never offered.
package com.jetbrains.cidr.lang.intentions;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.psi.OCExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCConvertIfToTernaryIntentionAction implements IntentionAction, FileModifier {
  /** What one rewrite works on: the action and the if statement it converts. */
  public static class Converter {
    private final OCConvertIfToTernaryIntentionAction myAction;
    private final PsiElement myElement;

    public Converter(@NotNull OCConvertIfToTernaryIntentionAction action, @NotNull PsiElement element) {
      myAction = action;
      myElement = element;
    }

    public @NotNull OCConvertIfToTernaryIntentionAction getAction() {
      return myAction;
    }

    public @NotNull PsiElement getElement() {
      return myElement;
    }
  }

  protected abstract @Nullable Converter createConverter(@NotNull PsiElement fakeElement);

  /** The conditional expression that replaces the if statement. */
  protected abstract @Nullable OCExpression getNewExpression(@NotNull Converter converter);

  @Override
  public @NotNull String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
  }
}
