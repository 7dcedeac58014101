// Stand-in for the Swift language engine's SwiftArgumentListItem: one item of an argument list.
package com.jetbrains.swift.psi;

public interface SwiftArgumentListItem extends com.intellij.psi.PsiElement {
}
