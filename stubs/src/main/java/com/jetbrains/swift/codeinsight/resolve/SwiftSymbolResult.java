// Stand-in for the Swift language engine's SwiftSymbolResult: one declaration a reference resolves to.
package com.jetbrains.swift.codeinsight.resolve;

import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;

public class SwiftSymbolResult {
  private final SwiftSymbol mySymbol;

  public SwiftSymbolResult(@NotNull SwiftSymbol symbol) {
    mySymbol = symbol;
  }

  public @NotNull SwiftSymbol getSymbol() {
    return mySymbol;
  }
}
