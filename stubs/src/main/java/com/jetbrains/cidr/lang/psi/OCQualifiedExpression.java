// Stand-in for the C/C++ language engine's OCQualifiedExpression: a qualified expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCQualifiedExpression extends OCExpression {
  OCExpression getQualifier();

  com.intellij.psi.PsiElement getNameIdentifier();

  @Nullable String getName();
  @Nullable OCSymbolContext getSymbolContext();
}
