// Stand-in for the Swift language engine's SwiftNamedElement: a named Swift element, part of a declaration.
package com.jetbrains.swift.psi;

import org.jetbrains.annotations.Nullable;

public interface SwiftNamedElement extends com.intellij.psi.PsiNamedElement {
  /** The declaration the element belongs to. */
  @Nullable com.intellij.psi.PsiElement findDeclaration();
}
