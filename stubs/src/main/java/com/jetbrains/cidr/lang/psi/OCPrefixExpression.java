// Stand-in for the C/C++ language engine's OCPrefixExpression: a prefix expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCPrefixExpression extends OCExpression {
  OCExpression getOperand();

  com.jetbrains.cidr.lang.parser.OCPunctuatorElementType getOperationSign();
}
