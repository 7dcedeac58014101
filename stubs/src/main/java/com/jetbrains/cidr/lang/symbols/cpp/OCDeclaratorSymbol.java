// Stand-in for the C/C++ language engine's OCDeclaratorSymbol: a variable or field.
package com.jetbrains.cidr.lang.symbols.cpp;

public interface OCDeclaratorSymbol extends OCSymbolWithQualifiedName {

  default boolean isConst() {
    return false;
  }
}
