// Stand-in for the Swift language engine's SwiftSymbol: a declaration found in Swift code.
package com.jetbrains.swift.symbols;

public interface SwiftSymbol {
  @org.jetbrains.annotations.NotNull String getName();

  default @org.jetbrains.annotations.Nullable String getQualifiedName() {
    return getName();
  }

  default @org.jetbrains.annotations.NotNull String getPresentableName() {
    return getName();
  }
  /** The declared type; unknown without the type engine. */
  default @org.jetbrains.annotations.Nullable com.jetbrains.swift.psi.types.SwiftType getSwiftType() {
    return null;
  }
}
