/*
 * A leaf node that carries the literal text of a block comment.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class BlockComment(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype)
