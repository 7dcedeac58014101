// Stand-in for the C/C++ language engine's OCFunctionDeclaration.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.Nullable;

public interface OCFunctionDeclaration extends OCSymbolDeclarator<com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol>, com.intellij.psi.NavigatablePsiElement {
  @Nullable PsiElement getNameIdentifier();
}
