// Stand-in for the C/C++ language engine's OCDeclarator: the declarator of a variable or function.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCDeclarator extends OCSymbolDeclarator<OCSymbol> {
  @org.jetbrains.annotations.Nullable OCArgumentList getArgumentList();

  default @org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.types.OCType getType() {
    OCSymbol symbol = getSymbol();
    return symbol != null ? symbol.getType() : com.jetbrains.cidr.lang.types.OCVoidType.instance();
  }

  default @org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.types.OCType getResolvedType() {
    return getType();
  }

  default @org.jetbrains.annotations.Nullable OCCppNamespaceQualifier getNamespaceQualifier() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable String getName() {
    OCSymbol symbol = getSymbol();
    return symbol != null ? symbol.getName() : null;
  }
}
