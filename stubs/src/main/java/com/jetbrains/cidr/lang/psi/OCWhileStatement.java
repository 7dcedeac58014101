// Stand-in for the C/C++ language engine's OCWhileStatement: a while statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCWhileStatement extends OCStatement {
  OCCondition getCondition();

  OCStatement getBody();
}
