// Stand-in for the C/C++ language engine's OCIfStatement: an if statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCIfStatement extends OCStatement {
  OCCondition getCondition();

  OCStatement getThenBranch();

  OCStatement getElseBranch();

  default void setCondition(@org.jetbrains.annotations.NotNull OCElement newCondition) {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to set the condition of " + this + " in");
  }

  default void setThen(@org.jetbrains.annotations.NotNull OCStatement newThenStatement) {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to set the then branch of " + this + " in");
  }

  default void setElse(@org.jetbrains.annotations.NotNull OCStatement newElseStatement) {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to set the else branch of " + this + " in");
  }

  /** The else keyword's node; null without an else branch. */
  default @org.jetbrains.annotations.Nullable com.intellij.lang.ASTNode getElseKeyword() {
    com.intellij.lang.ASTNode node = getNode();
    return node != null ? node.findChildByType(com.jetbrains.cidr.lang.parser.OCTokenTypes.ELSE_KEYWORD) : null;
  }

  /** The init statement before the condition (C++17 "if (init; cond)"); null without one. */
  default @org.jetbrains.annotations.Nullable OCElement getInitStatement() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.lang.ASTNode getLParenth() {
    com.intellij.lang.ASTNode node = getNode();
    return node != null ? node.findChildByType(com.jetbrains.cidr.lang.parser.OCTokenTypes.LPAR) : null;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.lang.ASTNode getRParenth() {
    com.intellij.lang.ASTNode node = getNode();
    return node != null ? node.findChildByType(com.jetbrains.cidr.lang.parser.OCTokenTypes.RPAR) : null;
  }
}
