// Stand-in for the C/C++ language engine's OCRecursiveVisitor: visits an element and all elements below it.
package com.jetbrains.cidr.lang.psi.visitors;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import org.jetbrains.annotations.NotNull;

public class OCRecursiveVisitor extends OCVisitor {
  @Override
  public void visitElement(@NotNull PsiElement element) {
    element.acceptChildren(this);
  }

  public void visitCallExpression(OCCallExpression expression) {
    visitElement(expression);
  }
}
