/*
 * Renders a variable pattern as a name, an optional type annotation and an optional initializer.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class PatternInitializer(prototype: PsiElement? = null) : CompositeNode(prototype) {
    val name get() = firstChild(Identifier::class)
    val type get() = firstChild(TypeElement::class)
    private val initializer get() = firstChild(Initializer::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // The colon follows the name only when a type exists, giving x: Int rather than x.
        builder.append(name, if (type != null) ": " else "").append(type)
        initializer?.let { builder.append(" = ").append(it) }
    }
}
