// Stand-in for the C/C++ language engine's OCThrowExpression: a throw expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCThrowExpression extends OCExpression {
  OCExpression getExceptionExpression();
}
