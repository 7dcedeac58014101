// Stand-in for the C/C++ language engine's OCIfStatement: an if statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCIfStatement extends OCStatement {
  OCCondition getCondition();

  OCStatement getThenBranch();

  OCStatement getElseBranch();
}
