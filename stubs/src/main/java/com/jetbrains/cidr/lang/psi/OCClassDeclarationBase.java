// Stand-in for the C/C++ language engine's OCClassDeclarationBase: a class declaration base of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCClassDeclarationBase extends OCElement {
  String getName();
}
