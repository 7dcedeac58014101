// Stand-in for the C/C++ language engine's OCStatementExpression: a statement expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCStatementExpression extends OCExpression {
  OCBlockStatement getBody();
}
