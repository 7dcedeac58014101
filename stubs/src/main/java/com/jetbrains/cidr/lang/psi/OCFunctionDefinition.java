// Stand-in for the C/C++ language engine's OCFunctionDefinition.
package com.jetbrains.cidr.lang.psi;

public interface OCFunctionDefinition extends OCFunctionDeclaration {
  OCBlockStatement getBody();

  String getName();

  java.util.List<OCDeclarator> getParameters();

  com.jetbrains.cidr.lang.types.OCType getReturnType();

  boolean isStatic();
}
