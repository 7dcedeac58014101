// Stand-in for the C/C++ language engine's OCExpressionStatement: an expression statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCExpressionStatement extends OCStatement {
  OCExpression getExpression();
}
