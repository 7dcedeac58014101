// Stand-in for the C/C++ language engine's OCImplementation: an Objective-C @implementation.
package com.jetbrains.cidr.lang.psi;

public interface OCImplementation extends OCClassDeclaration<com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol> {
  com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol getSymbol();

  OCInstanceVariablesList getInstanceVariablesList();
}
