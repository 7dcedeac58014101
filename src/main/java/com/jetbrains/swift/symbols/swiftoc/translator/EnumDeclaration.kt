/*
 * A TypeDeclaration built with the prefix text `enum `.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class EnumDeclaration(prototype: PsiElement? = null) : TypeDeclaration(prototype, "enum ")
