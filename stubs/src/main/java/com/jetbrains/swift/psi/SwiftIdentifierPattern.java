// Stand-in for the Swift language engine's SwiftIdentifierPattern: a name a declaration binds.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiNamedElement;

public interface SwiftIdentifierPattern extends PsiNamedElement, SwiftSymbolDeclarator {
  /** What the name declares (a global or local variable, a property, ...). */
  com.jetbrains.swift.psi.SwiftDeclarationKind getDeclarationKind();
}
