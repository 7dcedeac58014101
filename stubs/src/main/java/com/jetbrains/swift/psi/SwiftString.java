// Stand-in for the Swift language engine's SwiftString: the string part of a string literal.
package com.jetbrains.swift.psi;

public interface SwiftString extends com.intellij.psi.PsiElement {
  /** The string's value, escapes resolved. */
  @org.jetbrains.annotations.NotNull String getUnescapedLiteralText();
}
