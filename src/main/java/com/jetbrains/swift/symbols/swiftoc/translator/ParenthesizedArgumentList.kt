/*
 * Renders the Argument children comma-separated; the parentheses are written whether or not any
 * arguments exist.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ParenthesizedArgumentList(prototype: PsiElement? = null) : CompositeNode(prototype) {
    private val arguments get() = allChildren(Argument::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append("(").append(arguments, ", ").append(")")
    }
}
