// Stand-in for the Swift language engine's SwiftCallableSymbol: a function, method or initializer symbol.
package com.jetbrains.swift.symbols;

public interface SwiftCallableSymbol extends SwiftMemberSymbol {
  enum ThrowKind { NONE, THROWS, RETHROWS }

  ThrowKind getThrowKind();

  /** The function type the declaration spells out. */
  @Override
  @org.jetbrains.annotations.NotNull com.jetbrains.swift.psi.types.SwiftFunctionType getSwiftDeclaredType();

  @Override
  default boolean isCallable() {
    return true;
  }

  /** The type that declares the function; null for a global one. */
  default @org.jetbrains.annotations.Nullable SwiftTypeSymbol getContainingTypeSymbol() {
    return null;
  }
}
