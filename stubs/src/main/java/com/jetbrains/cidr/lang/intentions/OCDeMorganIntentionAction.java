// Stand-in for the C/C++ language engine's De Morgan intention (!(a && b) to !a || !b): the rewrite needs the engine's element factory, which builds no trees here, so it is not offered.
package com.jetbrains.cidr.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class OCDeMorganIntentionAction extends PsiElementBaseIntentionAction {
  @Override
  public @NotNull String getFamilyName() {
    return "Apply De Morgan's law";
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
  }
}
