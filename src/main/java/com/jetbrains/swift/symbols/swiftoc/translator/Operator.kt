/*
 * Leaf node holding an operator's text, as used by prefix and postfix expressions.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class Operator(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype)
