/*
 * A leaf node that holds one attribute's text and is collected as a child of Attributes.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class Attribute(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype)
