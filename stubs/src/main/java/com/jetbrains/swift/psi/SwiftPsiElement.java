// Stand-in for the Swift language engine's SwiftPsiElement: any element of a Swift PSI tree.
package com.jetbrains.swift.psi;

public interface SwiftPsiElement extends com.intellij.psi.PsiElement {
}
