// Stand-in for the Swift language engine's SwiftCallableSymbol: a function, method or initializer symbol.
package com.jetbrains.swift.symbols;

public interface SwiftCallableSymbol extends SwiftSymbol {
  enum ThrowKind { NONE, THROWS, RETHROWS }

  ThrowKind getThrowKind();

  /** The type that declares the function; null for a global one. */
  default @org.jetbrains.annotations.Nullable SwiftTypeSymbol getContainingTypeSymbol() {
    return null;
  }
}
