// Stand-in for the Swift language engine's SwiftParameter: a parameter of a function.
package com.jetbrains.swift.psi;

import org.jetbrains.annotations.Nullable;

public interface SwiftParameter extends com.intellij.psi.PsiElement {
  @Nullable SwiftTypeAnnotation getTypeAnnotation();
}
