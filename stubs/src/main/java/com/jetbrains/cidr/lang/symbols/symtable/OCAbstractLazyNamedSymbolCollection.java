// Stand-in for the C/C++ language engine's OCAbstractLazyNamedSymbolCollection: the symbols of a table, looked up by name.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.symbols.OCLazyNamedSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class OCAbstractLazyNamedSymbolCollection {
  private final List<OCLazyNamedSymbol> myAllSymbols;

  protected OCAbstractLazyNamedSymbolCollection(@NotNull Collection<? extends OCLazyNamedSymbol> symbols) {
    myAllSymbols = new ArrayList<>(symbols);
  }

  public @NotNull List<OCLazyNamedSymbol> getAllSymbols() {
    return myAllSymbols;
  }

  /** Passes the symbols with the name (all of them when null) to the processor until it answers false. */
  public abstract boolean process(@NotNull Processor<? super OCLazyNamedSymbol> processor, @Nullable String name);
}
