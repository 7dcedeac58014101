// Stand-in for the C/C++ language engine's OCDoWhileStatement: a do while statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCDoWhileStatement extends OCStatement {
  OCExpression getCondition();

  OCStatement getBody();

  com.intellij.psi.PsiElement getWhileKeyword();
}
