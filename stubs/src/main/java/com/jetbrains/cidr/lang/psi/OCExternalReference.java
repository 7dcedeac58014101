// Stand-in for the C/C++ language engine's OCExternalReference: a reference to a symbol from outside the source code.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCExternalReference<T extends OCSymbol> extends OCReference<T> {
  String getExternalComponentName();
}
