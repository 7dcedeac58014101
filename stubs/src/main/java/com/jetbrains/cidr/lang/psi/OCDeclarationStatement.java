// Stand-in for the C/C++ language engine's OCDeclarationStatement: a declaration statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCDeclarationStatement extends OCStatement {
  OCDeclaration getDeclaration();
}
