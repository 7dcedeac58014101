/*
 * A leaf statement node whose output is exactly the text it was constructed with.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class FallthroughStatement(text: String, prototype: PsiElement? = null) :
    LeafNode(text, prototype), Statement {
}
