// Stand-in for the C/C++ language engine's OCExpression.
package com.jetbrains.cidr.lang.psi;

public interface OCExpression extends OCElement {

  /** The expression's type; the engine's type system is not here, so void. */
  default @org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.types.OCType getResolvedType() {
    return com.jetbrains.cidr.lang.types.OCVoidType.instance();
  }
}
