// Stand-in for the C/C++ language engine's OCMacroSymbol.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCMacroSymbol extends OCSymbol {
  @org.jetbrains.annotations.Nullable String getSubstitution();
}
