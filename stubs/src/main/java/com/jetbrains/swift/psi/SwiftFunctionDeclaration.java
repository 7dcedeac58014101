// Stand-in for the Swift language engine's SwiftFunctionDeclaration: a function or method declaration.
package com.jetbrains.swift.psi;

public interface SwiftFunctionDeclaration extends SwiftCallableDeclaration {
  /** The body; null for a declaration without one. */
  @org.jetbrains.annotations.Nullable SwiftCodeBlock getCodeBlock();
}
