/*
 * An expression leaf whose literal text is written exactly as given.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class LiteralExpression(text: String, prototype: PsiElement? = null)
    : LeafNode(text, prototype), Expression
