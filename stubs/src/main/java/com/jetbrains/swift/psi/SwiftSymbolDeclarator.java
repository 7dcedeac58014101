// Stand-in for the Swift language engine's SwiftSymbolDeclarator: an element that declares a Swift symbol.
package com.jetbrains.swift.psi;

import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.Nullable;

public interface SwiftSymbolDeclarator extends com.intellij.psi.PsiElement {
  @Nullable SwiftSymbol getSwiftSymbol();
}
