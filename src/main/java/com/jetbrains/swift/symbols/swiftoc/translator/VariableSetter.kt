/*
 * Emits a setter accessor as the text set, then an optional parenthesized parameter name, then the
 * body, each found as the node's first child of that type.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class VariableSetter(prototype: PsiElement? = null) : CompositeNode(prototype) {
    /**
     * Both getters search the children on every access, so they reflect the current children
     * rather than those present at construction.
     */
    private val body: CodeBlock?
        get() = firstChild(CodeBlock::class)

    private val newValueName: Identifier?
        get() = firstChild(Identifier::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // The new value name is wrapped in "(" and ")" only when present.
        builder.append("set")
        if (newValueName != null) builder.append("(").append(newValueName, ")")
        builder.append(body)
    }
}
