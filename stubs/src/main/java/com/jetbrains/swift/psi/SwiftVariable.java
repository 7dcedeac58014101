// Stand-in for the Swift language engine's SwiftVariable: a Swift PSI element.
package com.jetbrains.swift.psi;

public interface SwiftVariable extends com.intellij.psi.PsiElement {
}
