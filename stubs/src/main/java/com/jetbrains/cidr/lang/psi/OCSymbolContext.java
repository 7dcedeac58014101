// Stand-in for the C/C++ language engine's symbol context of a reference: the symbols a name is looked up in.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCSymbolContext {
  @NotNull List<OCSymbol> getSymbolContexts();
}
