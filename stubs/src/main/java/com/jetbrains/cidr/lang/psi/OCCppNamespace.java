// Stand-in for the C/C++ language engine's OCCppNamespace: a namespace block.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiNameIdentifierOwner;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCCppNamespace extends OCSymbolDeclarator<OCSymbol>, PsiNameIdentifierOwner {
  /** The declared name: the symbol's. */
  default @org.jetbrains.annotations.Nullable String getName() {
    com.jetbrains.cidr.lang.symbols.OCSymbol symbol = getSymbol();
    return symbol == null ? null : symbol.getName();
  }
}
