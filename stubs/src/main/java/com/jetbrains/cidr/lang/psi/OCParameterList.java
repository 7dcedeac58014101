// Stand-in for the C/C++ language engine's OCParameterList: a parameter list, (int a, char *b).
package com.jetbrains.cidr.lang.psi;

public interface OCParameterList extends OCElement {
  java.util.List<OCDeclarator> getParameters();
}
