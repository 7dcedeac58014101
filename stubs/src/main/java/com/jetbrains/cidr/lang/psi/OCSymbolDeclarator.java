// Stand-in for the C/C++ language engine's OCSymbolDeclarator: an element that declares a symbol.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.Nullable;

public interface OCSymbolDeclarator<T extends OCSymbol> extends OCElement {
  @Nullable T getSymbol();
}
