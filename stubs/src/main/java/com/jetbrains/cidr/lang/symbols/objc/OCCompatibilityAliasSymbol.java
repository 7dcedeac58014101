// Stand-in for the C/C++ language engine's OCCompatibilityAliasSymbol: an `@compatibility_alias` of an Objective-C class.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCCompatibilityAliasSymbol extends OCSymbol {
}
