// Stand-in for the C/C++ language engine's OCDefineDirectiveImpl: the tree node of a #define directive.
package com.jetbrains.cidr.lang.psi.impl;

import com.jetbrains.cidr.lang.psi.OCDefineDirective;
import com.jetbrains.cidr.lang.psi.OCElement;

public abstract class OCDefineDirectiveImpl implements OCDefineDirective, OCElement, com.jetbrains.cidr.lang.psi.OCSymbolDeclarator<com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol> {
  public abstract String getName();

  public abstract @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol getSymbol();
  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    return null;
  }
}
