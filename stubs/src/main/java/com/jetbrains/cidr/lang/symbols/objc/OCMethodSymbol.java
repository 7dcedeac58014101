// Stand-in for the C/C++ language engine's OCMethodSymbol: an Objective-C method.
package com.jetbrains.cidr.lang.symbols.objc;

public interface OCMethodSymbol extends OCMemberSymbol {
}
