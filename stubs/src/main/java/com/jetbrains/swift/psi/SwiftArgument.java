// Stand-in for the Swift language engine's SwiftArgument: an argument of a call, `name: value`.
package com.jetbrains.swift.psi;

public interface SwiftArgument extends com.intellij.psi.PsiNamedElement {
  /** The value after the label. */
  @org.jetbrains.annotations.Nullable SwiftExpression getExpression();
}
