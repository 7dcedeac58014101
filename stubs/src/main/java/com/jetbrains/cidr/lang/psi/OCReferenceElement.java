// Stand-in for the C/C++ language engine's OCReferenceElement: a name that refers to a symbol.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCReferenceElement extends OCElement {
  @Nullable String getName();

  @NotNull String getCanonicalText();

  com.jetbrains.cidr.lang.symbols.OCSymbol resolveToSymbol();

  default @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.symbols.OCSymbol getSymbol() {
    return resolveToSymbol();
  }

  default @org.jetbrains.annotations.Nullable OCSymbolContext getSymbolContext() {
    return null;
  }
}
