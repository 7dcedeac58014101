// Stand-in for the C/C++ language engine's OCEnum: an enum of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCEnum extends OCElement {
  com.jetbrains.cidr.lang.symbols.OCSymbol getSymbol();

  java.util.List<OCDeclaration> getFields();
}
