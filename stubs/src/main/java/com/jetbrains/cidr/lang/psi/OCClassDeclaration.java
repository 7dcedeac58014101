// Stand-in for the C/C++ language engine's OCClassDeclaration: a class declaration of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCClassDeclaration<S extends com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol> extends OCClassDeclarationBase {
  java.util.List<OCMethod> getMethods();

  java.util.List<OCProperty> getProperties();

  S getSymbol();

  /** The category name: null for a class, empty for a class extension. */
  String getCategory();
}
