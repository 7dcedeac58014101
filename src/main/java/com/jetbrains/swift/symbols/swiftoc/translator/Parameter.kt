/*
 * Renders a function parameter as an optional external label, the internal name, an optional type
 * and an optional default value.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class Parameter(prototype: PsiElement? = null) : CompositeNode(prototype) {
    private val externalName get() = firstChild(Identifier::class)
    private val internalName get() = lastChild(Identifier::class)
    val type get() = firstChild(TypeElement::class)
    private val initializer get() = firstChild(Initializer::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // The label is written only when the first and last identifiers differ, so a lone
        // identifier yields just the name.
        if (externalName?.text != internalName?.text) {
            builder.append(externalName, " ")
        }
        builder.append(internalName)
        type?.let { builder.append(": ").append(it) }
        initializer?.let { builder.append(" = ").append(it) }
    }
}
