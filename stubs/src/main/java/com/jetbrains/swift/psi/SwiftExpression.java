// Stand-in for the Swift language engine's SwiftExpression: an expression of the Swift PSI tree.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiElement;

public interface SwiftExpression extends PsiElement {
}
