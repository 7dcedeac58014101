// Stand-in for the Swift language engine's SwiftTypeSymbol: a class, struct, enum or protocol symbol.
package com.jetbrains.swift.symbols;

public interface SwiftTypeSymbol extends SwiftSymbol {
  /** Whether the type's qualified name (Module.Type) is the given one. */
  default boolean hasQualifiedName(@org.jetbrains.annotations.NotNull String qualifiedName) {
    return qualifiedName.equals(getQualifiedName());
  }
}
