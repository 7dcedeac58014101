// Stand-in for the Swift language engine's SwiftCallableSymbol: a function, method or initializer symbol.
package com.jetbrains.swift.symbols;

public interface SwiftCallableSymbol {
  enum ThrowKind { NONE, THROWS, RETHROWS }

  ThrowKind getThrowKind();
}
