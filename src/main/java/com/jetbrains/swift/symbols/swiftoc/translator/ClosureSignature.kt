/*
 * Renders a closure's signature as "(parameters) result in ", or writes nothing when it has no
 * ClosureParameterClause child.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ClosureSignature(prototype: PsiElement? = null) : CompositeNode(prototype) {
    private fun getParameterClause() = firstChild(ClosureParameterClause::class)
    private fun getResult() = firstChild(FunctionResult::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // With no FunctionResult child the text is "(parameters) in "; the result's trailing space
        // is dropped along with it.
        getParameterClause()?.let { builder.append("(").append(getParameterClause(), "").append(") ").append(getResult(), " ").append("in ") }
    }
}
