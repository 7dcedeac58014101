// Stand-in for the C/C++ language engine's OCPostfixExpression: a postfix expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCPostfixExpression extends OCExpression {
  OCExpression getOperand();

  com.jetbrains.cidr.lang.parser.OCPunctuatorElementType getOperationSign();
}
