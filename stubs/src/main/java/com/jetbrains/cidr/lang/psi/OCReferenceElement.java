// Stand-in for the C/C++ language engine's OCReferenceElement: a name that refers to a symbol.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCReferenceElement extends OCElement {
  @Nullable String getName();

  @NotNull String getCanonicalText();

  default @org.jetbrains.annotations.Nullable OCSymbolContext getSymbolContext() {
    return null;
  }
}
