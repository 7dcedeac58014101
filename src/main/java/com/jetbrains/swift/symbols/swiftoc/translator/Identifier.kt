/*
 * A leaf expression node that writes its name text exactly as given.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class Identifier(text: String, prototype: PsiElement? = null): LeafNode(text, prototype), Expression
