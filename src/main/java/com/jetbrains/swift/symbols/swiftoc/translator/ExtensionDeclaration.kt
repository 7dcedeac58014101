/*
 * An extension node that passes "extension " to TypeDeclaration as its keyword text.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ExtensionDeclaration(prototype: PsiElement? = null): TypeDeclaration(prototype, "extension ") {

}
