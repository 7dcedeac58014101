// Stand-in for the C/C++ language engine's OCBlockStatement: a braced block of statements.
package com.jetbrains.cidr.lang.psi;

public interface OCBlockStatement extends OCStatement {
  java.util.List<OCStatement> getStatements();
}
