// Stand-in for the C/C++ language engine's OCNamespaceSymbol.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface OCNamespaceSymbol extends OCSymbolWithQualifiedName {
  @Nullable List<OCSymbol> getMembersList();

  @Nullable OCSymbol findMember(@org.jetbrains.annotations.NotNull String name);
}
