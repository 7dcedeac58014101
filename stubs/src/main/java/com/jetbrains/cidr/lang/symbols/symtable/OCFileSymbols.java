// Stand-in for the C/C++ language engine's OCFileSymbols: without symbol tables no symbol is imported into a file.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCFileSymbols {
  public static boolean isSymbolImported(@Nullable OCFile file, @NotNull OCSymbol symbol) {
    return false;
  }
}
