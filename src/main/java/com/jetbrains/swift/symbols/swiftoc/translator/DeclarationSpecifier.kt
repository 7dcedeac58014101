package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

/**
 * Leaf node for a declaration specifier (e.g. "static", "override") written before a declaration.
 */
class DeclarationSpecifier(text: String, prototype: PsiElement? = null) : LeafNode(text, prototype)
