// Stand-in for the C/C++ language engine's OCMethod: an Objective-C method declaration or definition.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface OCMethod extends OCElement {
  @Nullable OCBlockStatement getBody();

  String getName();
  com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol getSymbol();
  boolean isInstanceMethod();
  java.util.List<OCMethodSelectorPart> getParameters();
  com.jetbrains.cidr.lang.types.OCType getReturnType();

  /** The selector parts of the method's name. */
  default java.util.List<OCMethodSelectorPart> getSelectors() {
    return getParameters();
  }
}
