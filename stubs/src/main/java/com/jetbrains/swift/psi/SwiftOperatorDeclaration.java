// Stand-in for the Swift language engine's SwiftOperatorDeclaration: a Swift PSI element.
package com.jetbrains.swift.psi;

public interface SwiftOperatorDeclaration extends com.intellij.psi.PsiElement {
}
