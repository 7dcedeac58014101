// Stand-in for the C/C++ language engine's OCForeachStatement: a foreach statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCForeachStatement extends OCStatement {
  OCDeclaration getVariableDeclaration();

  OCExpression getCollectionExpression();

  OCStatement getBody();
}
