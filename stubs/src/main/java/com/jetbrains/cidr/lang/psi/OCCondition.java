// Stand-in for the C/C++ language engine's OCCondition: a condition of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCCondition extends OCElement {
  OCExpression getExpression();

  OCDeclaration getDeclaration();
}
