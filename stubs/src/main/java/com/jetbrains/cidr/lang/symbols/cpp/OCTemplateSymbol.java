// Stand-in for the C/C++ language engine's OCTemplateSymbol: a template or one of its specializations.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCTemplateSymbol extends OCSymbol {
  boolean isSpecialization();
}
