// Stand-in for the C/C++ language engine's OCBlockExpression: a block expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCBlockExpression extends OCExpression {
  OCBlockStatement getBody();

  java.util.List<OCDeclarator> getParameters();

  com.jetbrains.cidr.lang.types.OCType getReturnType();
}
