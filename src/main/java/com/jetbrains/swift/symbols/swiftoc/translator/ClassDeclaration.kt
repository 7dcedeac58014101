/*
 * Models a class declaration, passing TypeDeclaration the "class " keyword text.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ClassDeclaration(prototype: PsiElement? = null) : TypeDeclaration(prototype, "class ")
