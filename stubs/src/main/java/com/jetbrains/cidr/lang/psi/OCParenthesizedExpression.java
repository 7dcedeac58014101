// Stand-in for the C/C++ language engine's OCParenthesizedExpression.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface OCParenthesizedExpression extends OCExpression {
  @Nullable OCExpression getOperand();
}
