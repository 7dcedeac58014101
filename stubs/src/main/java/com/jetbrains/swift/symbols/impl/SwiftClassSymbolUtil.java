// Stand-in for the Swift language engine's SwiftClassSymbolUtil: names of type symbols.
package com.jetbrains.swift.symbols.impl;

import com.jetbrains.swift.symbols.SwiftMemberSymbol;
import com.jetbrains.swift.symbols.SwiftTypeSymbol;
import org.jetbrains.annotations.NotNull;

public final class SwiftClassSymbolUtil {
  private SwiftClassSymbolUtil() {
  }

  /** The type's name behind the names of the types it is nested in; with the module in front when asked and known. */
  public static @NotNull String getQualifiedName(@NotNull SwiftTypeSymbol symbol, boolean withModule) {
    SwiftTypeSymbol container = symbol instanceof SwiftMemberSymbol ? ((SwiftMemberSymbol)symbol).getContainingTypeSymbol() : null;
    if (container != null) return getQualifiedName(container, withModule) + "." + symbol.getName();
    String qualifiedName = symbol.getQualifiedName();
    return withModule && qualifiedName != null ? qualifiedName : symbol.getName();
  }
}
