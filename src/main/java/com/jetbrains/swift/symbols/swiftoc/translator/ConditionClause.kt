/*
 * Renders a condition list as its ExpressionCondition children joined by ", ", such as "a, b";
 * other children are ignored.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ConditionClause(prototype: PsiElement? = null) : CompositeNode(prototype){
    private val conditions: List<ExpressionCondition>
        get() = allChildren(ExpressionCondition::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(conditions, ", ")
    }
}
