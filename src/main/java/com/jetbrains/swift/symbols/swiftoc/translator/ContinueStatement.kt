package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * A `continue` statement; the text is written as given.
 */
class ContinueStatement(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype), Statement
