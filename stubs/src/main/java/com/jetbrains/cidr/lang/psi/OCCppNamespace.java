// Stand-in for the C/C++ language engine's OCCppNamespace: a namespace block.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiNameIdentifierOwner;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCCppNamespace extends OCSymbolDeclarator<OCSymbol>, PsiNameIdentifierOwner {
}
