// Stand-in for the C/C++ language engine's OCInstanceVariableSymbol: an Objective-C instance variable.
package com.jetbrains.cidr.lang.symbols.objc;

public interface OCInstanceVariableSymbol extends OCMemberSymbol {
}
