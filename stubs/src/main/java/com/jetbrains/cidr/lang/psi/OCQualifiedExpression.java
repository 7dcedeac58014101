// Stand-in for the C/C++ language engine's OCQualifiedExpression: "a.b" or "a->b".
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCQualifiedExpression extends OCExpression {
  @NotNull OCExpression getQualifier();

  @Nullable String getName();

  @Nullable OCSymbolContext getSymbolContext();
}
