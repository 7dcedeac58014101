// Stand-in for the C/C++ language engine's OCSwitchStatement: a switch statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCSwitchStatement extends OCStatement {
  OCCondition getExpression();

  OCStatement getBody();
}
