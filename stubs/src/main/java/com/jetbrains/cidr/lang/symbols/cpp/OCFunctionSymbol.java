// Stand-in for the C/C++ language engine's OCFunctionSymbol.
package com.jetbrains.cidr.lang.symbols.cpp;

public interface OCFunctionSymbol extends OCSymbolWithQualifiedName {

  /** Whether the function is a C++ operator, by its name. */
  default boolean isCppOperator() {
    return getName().startsWith("operator") && getName().length() > "operator".length()
           && !Character.isJavaIdentifierPart(getName().charAt("operator".length()));
  }
}
