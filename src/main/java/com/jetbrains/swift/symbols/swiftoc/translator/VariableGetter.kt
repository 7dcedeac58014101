/*
 * Renders a property getter as "get " followed by its first CodeBlock child, for use inside a
 * variable's accessor block.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class VariableGetter(prototype: PsiElement? = null) : CompositeNode(prototype) {
    private val body: CodeBlock?
        get() = firstChild(CodeBlock::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append("get ").append(body)
    }
}
