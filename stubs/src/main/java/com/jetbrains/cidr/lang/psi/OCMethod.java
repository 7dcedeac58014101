// Stand-in for the C/C++ language engine's OCMethod: an Objective-C method.
package com.jetbrains.cidr.lang.psi;

public interface OCMethod extends OCElement {
  OCBlockStatement getBody();

  String getName();

  com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol getSymbol();

  boolean isInstanceMethod();

  java.util.List<OCMethodSelectorPart> getParameters();

  com.jetbrains.cidr.lang.types.OCType getReturnType();
}
