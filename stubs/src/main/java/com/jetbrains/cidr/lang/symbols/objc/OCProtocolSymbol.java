// Stand-in for the C/C++ language engine's OCProtocolSymbol: an Objective-C protocol.
package com.jetbrains.cidr.lang.symbols.objc;

public interface OCProtocolSymbol extends OCClassSymbol {
}
