// Stand-in for the C/C++ language engine's OCDeclarator: the declarator of a variable or function.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCDeclarator extends OCSymbolDeclarator<OCSymbol> {
  OCArgumentList getArgumentList();

  OCExpression getInitializer();

  String getName();

  com.jetbrains.cidr.lang.types.OCType getType();

  default @org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.types.OCType getResolvedType() {
    return getType();
  }
  default @org.jetbrains.annotations.Nullable OCCppNamespaceQualifier getNamespaceQualifier() {
    return null;
  }
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    return null;
  }
}
