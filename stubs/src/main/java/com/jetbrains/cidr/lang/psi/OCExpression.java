// Stand-in for the C/C++ language engine's OCExpression.
package com.jetbrains.cidr.lang.psi;

public interface OCExpression extends OCElement {
  /** The type of the expression; the type engine that computes it is not here. */
  default com.jetbrains.cidr.lang.types.OCType getResolvedType() {
    return null;
  }
}
