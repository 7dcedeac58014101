// Stand-in for the CMake language engine's CMakeElementBase: the base class of the CMake syntax tree's element classes.
package com.jetbrains.cmake.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

public class CMakeElementBase extends ASTWrapperPsiElement implements CMakeElement {
  public CMakeElementBase(@NotNull ASTNode node) {
    super(node);
  }

  protected <T extends PsiElement> @NotNull T findNotNullChildByClass(@NotNull Class<T> aClass) {
    T child = PsiTreeUtil.getChildOfType(this, aClass);
    if (child == null) throw new IllegalStateException("No " + aClass.getSimpleName() + " under " + this);
    return child;
  }
}
