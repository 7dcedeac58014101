// Stand-in for the C/C++ language engine's OCInstanceVariablesList: the instance variables block of an Objective-C class.
package com.jetbrains.cidr.lang.psi;

public interface OCInstanceVariablesList extends OCElement {
  java.util.List<OCDeclaration> getDeclarations();
}
