// Stand-in for the host platform's PsiComment.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
  /** The comment's token type; unknown outside a running IDE. */
  default com.intellij.psi.tree.IElementType getTokenType() { return null; }
}
