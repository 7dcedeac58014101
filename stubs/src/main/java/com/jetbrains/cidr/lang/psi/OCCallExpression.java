// Stand-in for the C/C++ language engine's OCCallExpression.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCCallExpression extends OCExpression {
  OCExpression getFunctionReferenceExpression();

  @NotNull OCArgumentList getArgumentList();

  default @NotNull java.util.List<OCExpression> getArguments() {
    return getArgumentList().getArguments();
  }
}
