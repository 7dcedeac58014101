/*
 * Renders a constant declaration as optional attributes, then "let ", then its pattern
 * initializers joined by ", ".
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class ConstantDeclaration(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
    val attributes: Attributes?
        get() = firstChild(Attributes::class)

    private val declarators: List<PatternInitializer>
        get() = allChildren(PatternInitializer::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // With no PatternInitializer children nothing is written, not even the attributes.
        if (declarators.isNotEmpty())
            builder.append(attributes, " ").append("let ").append(declarators, ", ")
    }
}
