// Stand-in for the C/C++ language engine's OCProtocol: an Objective-C @protocol.
package com.jetbrains.cidr.lang.psi;

public interface OCProtocol extends OCClassDeclaration<com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbol> {
  com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbol getSymbol();
}
