/*
 * Renders a block between braces, keeping its statement, expression and comment children in their
 * original order.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class CodeBlock(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
    /**
     * This list is recomputed on every read from the current children, so it reflects later
     * addChild calls.
     */
    val statements: List<Node>
        get() = children.filter { it is Statement ||
            it is Expression ||
            it is EolComment ||
            it is BlockComment}

    override fun addCodeTo(builder: CodeBuilder) {
        // An empty block becomes "{}"; otherwise the items are joined by newlines between "{\n"
        // and "\n}".
        if (statements.isNotEmpty()) {
            builder.append("{\n").append(statements, "\n").append("\n}")
        }
        else
            builder.append("{}")
    }
}
