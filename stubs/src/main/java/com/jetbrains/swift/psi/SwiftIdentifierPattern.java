// Stand-in for the Swift language engine's SwiftIdentifierPattern: a name a declaration binds.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiNamedElement;

public interface SwiftIdentifierPattern extends PsiNamedElement {
}
