// Stand-in for the C/C++ language engine's OCCppUsingStatement: a using declaration, using-directive or alias in the tree.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.Nullable;

public interface OCCppUsingStatement extends OCSymbolDeclarator<OCSymbol> {
  /** Whether it is a "using namespace" directive. */
  boolean isNamespaceUsing();

  @Nullable String getName();

  @Nullable PsiElement getNameIdentifier();
}
