// Stand-in for the C/C++ language engine's OCDeclaratorSymbol: a variable or field.
package com.jetbrains.cidr.lang.symbols.cpp;

public interface OCDeclaratorSymbol extends OCSymbolWithQualifiedName {

  default boolean isConst() {
    return false;
  }

  /** Whether the declaration carries the attribute (or attribute macro); none are read without syntax trees. */
  default boolean hasAttribute(@org.jetbrains.annotations.NotNull String attribute) {
    return false;
  }
}
