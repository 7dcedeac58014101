// Stand-in for the C/C++ language engine's OCReturnStatement: a return statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCReturnStatement extends OCStatement {
  OCExpression getExpression();
}
