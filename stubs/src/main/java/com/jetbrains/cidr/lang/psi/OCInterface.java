// Stand-in for the C/C++ language engine's OCInterface: an Objective-C @interface.
package com.jetbrains.cidr.lang.psi;

public interface OCInterface extends OCClassDeclaration<com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol> {
  com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol getSymbol();

  OCInstanceVariablesList getInstanceVariablesList();

  com.jetbrains.cidr.lang.types.OCObjectType getType();
}
