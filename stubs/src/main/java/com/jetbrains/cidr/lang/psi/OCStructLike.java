// Stand-in for the C/C++ language engine's OCStructLike: a struct, class, union or enum in the tree.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

public interface OCStructLike extends OCSymbolDeclarator<OCStructSymbol> {
}
