/*
 * Renders only the Parameter children as a comma-separated list, without surrounding parentheses.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

open class ParameterClause(prototype: PsiElement? = null) : CompositeNode(prototype) {
    private val parameters get() = allChildren(Parameter::class)

    override fun addCodeTo(builder: CodeBuilder) {
        builder.append(parameters, ", ")
    }
}
