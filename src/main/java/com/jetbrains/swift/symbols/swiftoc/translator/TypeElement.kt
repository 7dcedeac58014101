/*
 * Leaf node that holds a type's text exactly as given at construction.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class TypeElement(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype)
