/*
 * Renders the inheritance list that follows a type name by writing ": " and then joining the kept
 * TypeElement children with ", ".
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class TypeInheritanceClause(prototype: PsiElement? = null) : CompositeNode(prototype) {
    // Ignored inheritance types are left out of the clause.
    private val types: List<TypeElement>
        get() = allChildren(TypeElement::class).filter { node -> node.text !in ignoredInheritanceTypes }

    override fun addCodeTo(builder: CodeBuilder) {
        // When there are no types, or every type is ignored, nothing is written, not even the
        // colon.
        if (types.isNotEmpty()) {
            builder.append(": ").append(types, ", ")
        }
    }
}
