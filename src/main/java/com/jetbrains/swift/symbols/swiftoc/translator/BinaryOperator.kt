/*
 * A leaf node that holds an operator's text, which BinaryExpression renders between its two
 * operands.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class BinaryOperator(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype)
