// Stand-in for the C/C++ language engine's OCCastExpression: a cast expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCCastExpression extends OCExpression {
  com.jetbrains.cidr.lang.types.OCType getCastType();

  OCExpression getOperand();

  /** The type written in the cast; the syntax tree is not built here. */
  default @org.jetbrains.annotations.Nullable OCTypeElement getTypeElement() {
    return null;
  }
}
