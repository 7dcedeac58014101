// Stand-in for the C/C++ language engine's OCUnaryExpression.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface OCUnaryExpression extends OCExpression {
  @Nullable OCExpression getOperand();

  com.jetbrains.cidr.lang.parser.OCPunctuatorElementType getOperationSign();

  String getOperationName();
}
