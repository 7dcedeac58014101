// Stand-in for the Swift language engine's SwiftInitializer: the initializer of a declaration, `= value`.
package com.jetbrains.swift.psi;

public interface SwiftInitializer extends com.intellij.psi.PsiElement {
  SwiftExpression getExpression();
}
