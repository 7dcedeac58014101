// Stand-in for the Swift language engine's SwiftReferenceElement: a name that refers to a declaration, `a.b`.
package com.jetbrains.swift.psi;

public interface SwiftReferenceElement extends SwiftExpression {
  com.intellij.psi.PsiElement getNameElement();
}
