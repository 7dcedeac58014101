// Stand-in for the C/C++ language engine's OCStruct: a struct, class or union.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCStruct extends OCSymbolDeclarator<OCSymbol> {
  java.util.List<OCElement> getMembers();
}
