// Stand-in for the C/C++ language engine's OCReference: a reference that resolves to a symbol of the symbol tables.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCReference<T extends OCSymbol> extends PsiReference {
  @Nullable T resolveToSymbol();

  @Nullable String getSymbolName();

  PsiElement bindToSymbol(@NotNull OCSymbol symbol);
}
