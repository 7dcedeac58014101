/*
 * Renders a typealias declaration from its first Attributes, Identifier and TypeElement children,
 * each found again on every property access.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class TypeAliasDeclaration(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
    val attributes: Attributes?
        get() = firstChild(Attributes::class)

    val name: Identifier?
        get() = firstChild(Identifier::class)

    val type: TypeElement?
        get() = firstChild(TypeElement::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // Output order is attributes, the keyword, the alias name, then " = " and the aliased
        // type.
        builder.append(attributes, " ").append("typealias ").append(name, " = ").append(type)
    }
}
