// Stand-in for the Swift language engine's call expression PSI element.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiElement;

public interface SwiftCallExpression extends PsiElement {
}
