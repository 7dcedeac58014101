/*
 * Type declaration built with the "protocol " keyword prefix; rendering is inherited from
 * TypeDeclaration.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ProtocolDeclaration(prototype: PsiElement? = null) : TypeDeclaration(prototype, "protocol ") {
}
