// Stand-in for the C/C++ language engine's OCCatchSection: a catch section of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCCatchSection extends OCElement {
  OCParameterList getParameters();

  OCBlockStatement getBody();
}
