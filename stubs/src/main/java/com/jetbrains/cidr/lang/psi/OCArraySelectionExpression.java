// Stand-in for the C/C++ language engine's OCArraySelectionExpression: an array selection expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCArraySelectionExpression extends OCExpression {
  OCExpression getArrayExpression();

  OCExpression getIndexExpression();
}
