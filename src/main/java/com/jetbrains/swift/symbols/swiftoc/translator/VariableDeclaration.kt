/*
 * Renders a var declaration with attributes and comma-separated declarators, followed by an
 * optional accessor block built from the getter and setter children.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class VariableDeclaration(prototype: PsiElement? = null) : CompositeNode(prototype), Statement {
    val attributes: Attributes?
        get() = firstChild(Attributes::class)

    val declarators: List<PatternInitializer>
        get() = allChildren(PatternInitializer::class)

    private val getter: VariableGetter?
        get() = firstChild(VariableGetter::class)

    private val setter: VariableSetter?
        get() = firstChild(VariableSetter::class)

    override fun addCodeTo(builder: CodeBuilder) {
        // Each property scans the children again, so every value is read once into a local.
        val declarators = declarators
        val getter = getter
        val setter = setter

        // With no declarators, the attributes and the var keyword are skipped, but an accessor
        // block can still be written.
        if (declarators.isNotEmpty()) {
            builder.append(attributes, " ").append("var ").append(declarators, ", ")
        }

        if (getter != null) {
            // The setter goes directly after the getter inside the same pair of braces, and it may
            // be absent.
            builder.append("{\n").append(getter).append(setter).append("\n}")
        } else if (setter != null) {
            // A setter alone gets a getter returning the last declared name.
            val name = declarators.lastOrNull()?.name?.text ?: "<undefined>"
            builder.append("{\n").append("get{\nreturn $name\n}").append(setter).append("\n}")
        }
    }
}
