// Stand-in for the C/C++ language engine's OCSizeofExpression: a sizeof expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCSizeofExpression extends OCExpression {
  OCExpression getOperand();

  OCTypeElement getTypeElement();
}
