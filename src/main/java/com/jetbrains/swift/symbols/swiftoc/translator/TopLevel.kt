/*
 * Renders the root node by appending all of its children, with a newline passed as the separator.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class TopLevel(prototype: PsiElement? = null) : CompositeNode(prototype) {
    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(children, "\n")
    }
}
