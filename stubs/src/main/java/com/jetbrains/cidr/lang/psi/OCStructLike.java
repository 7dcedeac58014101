// Stand-in for the C/C++ language engine's OCStructLike: a struct, class, union or enum in the tree.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

public interface OCStructLike extends OCSymbolDeclarator<OCStructSymbol> {
  /** The declared name: the symbol's. */
  default @org.jetbrains.annotations.Nullable String getName() {
    com.jetbrains.cidr.lang.symbols.OCSymbol symbol = getSymbol();
    return symbol == null ? null : symbol.getName();
  }

  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    return null;
  }
}
