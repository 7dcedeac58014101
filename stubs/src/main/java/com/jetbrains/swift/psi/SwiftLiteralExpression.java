// Stand-in for the Swift language engine's SwiftLiteralExpression: a literal, such as a string.
package com.jetbrains.swift.psi;

public interface SwiftLiteralExpression extends SwiftExpression {
  /** The string part, for a string literal. */
  @org.jetbrains.annotations.Nullable SwiftString getString();
}
