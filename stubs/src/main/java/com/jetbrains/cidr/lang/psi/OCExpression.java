// Stand-in for the C/C++ language engine's OCExpression.
package com.jetbrains.cidr.lang.psi;

public interface OCExpression extends OCElement {

  /** Without a type system no type is computed. */
  default com.jetbrains.cidr.lang.types.OCType getResolvedType() {
    return null;
  }

  /** The text as written; macro expansion needs the preprocessor. */
  default String getTextWithMacros() {
    return getText();
  }
}
