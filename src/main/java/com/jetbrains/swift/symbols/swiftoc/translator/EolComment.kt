package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * Leaf node that emits an end-of-line comment exactly as given.
 */
class EolComment(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype)
