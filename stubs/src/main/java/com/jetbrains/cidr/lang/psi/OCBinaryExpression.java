// Stand-in for the C/C++ language engine's OCBinaryExpression: a binary expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCBinaryExpression extends OCExpression {
  OCExpression getLeft();

  OCExpression getRight();

  com.jetbrains.cidr.lang.parser.OCPunctuatorElementType getOperationSign();
}
