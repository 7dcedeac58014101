// Stand-in for the C/C++ language engine's OCImplementationSymbol: the @implementation of an Objective-C class.
package com.jetbrains.cidr.lang.symbols.objc;

public interface OCImplementationSymbol extends OCClassSymbol {
}
