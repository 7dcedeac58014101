// Stand-in for the Swift language engine's SwiftSymbolResult: one declaration a reference resolves to.
package com.jetbrains.swift.codeinsight.resolve;

import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;

public class SwiftSymbolResult<T extends SwiftSymbol> {
  private final T mySymbol;

  public SwiftSymbolResult(@NotNull T symbol) {
    mySymbol = symbol;
  }

  public @NotNull T getSymbol() {
    return mySymbol;
  }
}
