// Stand-in for the Swift language engine's SwiftTypeAnnotation: the ": Type" part of a declaration.
package com.jetbrains.swift.psi;

import org.jetbrains.annotations.Nullable;

public interface SwiftTypeAnnotation extends com.intellij.psi.PsiElement {
  @Nullable SwiftTypeElement getTypeElement();
}
