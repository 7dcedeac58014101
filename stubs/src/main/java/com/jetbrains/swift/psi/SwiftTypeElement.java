// Stand-in for the Swift language engine's SwiftTypeElement: a type as written in Swift code.
package com.jetbrains.swift.psi;

public interface SwiftTypeElement extends com.intellij.psi.PsiElement {
  /** The type the element names. */
  @org.jetbrains.annotations.NotNull com.jetbrains.swift.psi.types.SwiftType getSwiftType();
}
