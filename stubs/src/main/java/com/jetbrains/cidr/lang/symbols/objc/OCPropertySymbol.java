// Stand-in for the C/C++ language engine's OCPropertySymbol: an Objective-C property.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCPropertySymbol extends OCSymbol, OCMemberSymbol {
}
