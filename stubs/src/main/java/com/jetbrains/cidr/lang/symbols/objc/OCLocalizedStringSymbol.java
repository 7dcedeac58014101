// Stand-in for the C/C++ language engine's OCLocalizedStringSymbol: a key of a .strings file.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCLocalizedStringSymbol extends OCSymbol {
}
