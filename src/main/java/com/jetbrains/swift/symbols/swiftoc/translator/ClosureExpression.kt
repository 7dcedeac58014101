/*
 * Renders a closure node as "{ signature body}", finding its parts among its children by class.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ClosureExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {
    private fun getSignature() = firstChild(ClosureSignature::class)
    private fun getBody() = allChildren(Statement::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // Statements are separated by newlines; a missing signature or an empty body adds nothing,
        // separator included.
        builder.append("{ ").append(getSignature(), " ").append(getBody(), "\n").append("}")
    }
}
