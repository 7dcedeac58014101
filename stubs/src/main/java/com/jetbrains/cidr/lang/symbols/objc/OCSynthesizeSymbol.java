// Stand-in for the C/C++ language engine's OCSynthesizeSymbol: an Objective-C @synthesize of a property.
package com.jetbrains.cidr.lang.symbols.objc;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCSynthesizeSymbol extends OCSymbol {
}
