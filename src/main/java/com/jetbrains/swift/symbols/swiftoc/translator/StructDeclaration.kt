/*
 * Declares a struct: a TypeDeclaration given the keyword text "struct ".
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class StructDeclaration(prototype: PsiElement? = null) : TypeDeclaration(prototype, "struct ")
