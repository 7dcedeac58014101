// Stand-in for the C/C++ language engine's OCFinallySection: a finally section of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCFinallySection extends OCElement {
  OCBlockStatement getBody();
}
