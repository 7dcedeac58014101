// Stand-in for the Swift language engine's SwiftReferenceExpression: a name used as an expression, `a.b`.
package com.jetbrains.swift.psi;

public interface SwiftReferenceExpression extends SwiftExpression, com.intellij.psi.PsiNamedElement {
}
