// Stand-in for the C/C++ language engine's OCForStatement: a for statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCForStatement extends OCStatement {
  OCStatement getInitializer();

  OCCondition getCondition();

  OCStatement getIncrement();

  OCStatement getBody();
}
