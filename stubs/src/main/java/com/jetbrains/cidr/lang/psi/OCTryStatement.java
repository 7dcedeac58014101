// Stand-in for the C/C++ language engine's OCTryStatement: a try statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCTryStatement extends OCStatement {
  OCStatement getBody();

  java.util.List<OCCatchSection> getCatchSections();

  OCFinallySection getFinallySection();
}
