// Stand-in for the C/C++ language engine's OCBlockStatement: a braced block of statements.
package com.jetbrains.cidr.lang.psi;

public interface OCBlockStatement extends OCStatement {
  java.util.List<OCStatement> getStatements();

  /** The opening brace of the block; null when the block has none. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getOpeningBrace() {
    com.intellij.psi.PsiElement first = getFirstChild();
    return first != null && first.getNode() != null && first.getNode().getElementType() == com.jetbrains.cidr.lang.parser.OCTokenTypes.LBRACE ? first : null;
  }
}
