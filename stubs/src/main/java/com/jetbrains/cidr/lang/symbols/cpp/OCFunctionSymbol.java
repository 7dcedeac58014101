// Stand-in for the C/C++ language engine's OCFunctionSymbol.
package com.jetbrains.cidr.lang.symbols.cpp;

public interface OCFunctionSymbol extends OCSymbolWithQualifiedName {
}
