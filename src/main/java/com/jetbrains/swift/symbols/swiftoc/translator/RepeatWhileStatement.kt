/*
 * Renders Swift repeat-while as the keyword, the CodeBlock body, then while and the first
 * ExpressionCondition, so the condition follows the body.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class RepeatWhileStatement(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
    private val condition get() = firstChild(ExpressionCondition::class)
    private val body get() = firstChild(CodeBlock::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append("repeat ").append(body, " ").append("while ").append(condition)
    }
}
