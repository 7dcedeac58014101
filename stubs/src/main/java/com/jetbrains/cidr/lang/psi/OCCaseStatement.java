// Stand-in for the C/C++ language engine's OCCaseStatement: a case statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCCaseStatement extends OCStatement {
  OCExpression getExpression();

  OCStatement getStatement();

  boolean isDefault();
}
