/*
 * Renders a while loop as the text "while " followed by its first ConditionClause child and then
 * its first CodeBlock body.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class WhileStatement(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
    private val condition: ConditionClause?
        get() = firstChild(ConditionClause::class)

    private val body: CodeBlock?
        get() = firstChild(CodeBlock::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append("while ").append(condition, " ").append(body)
    }
}
