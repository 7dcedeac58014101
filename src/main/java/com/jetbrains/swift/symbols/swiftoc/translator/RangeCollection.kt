/*
 * Renders a range between the first and last Expression children: forward ranges use ... or ..<,
 * reversed ones become a parenthesized range followed by .reversed().
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class RangeCollection(private val isInclusive: Boolean, private val isReversed: Boolean, prototype: PsiElement? = null): CompositeNode(prototype), Expression {
    private val start get() = firstChild(Expression::class)
    private val end get() = lastChild(Expression::class)

    override fun addCodeTo(builder: CodeBuilder) {
        if (!isReversed) {
            val start = start ?: return
            val end = end ?: return
            builder.append(start)
            if (isInclusive)
                builder.append("...") else builder.append("..<")
            builder.append(end)
        } else {
            // A reversed range starts at the last expression and runs back to the first
            val start = this.end ?: return
            val end = this.start ?: return
            // The opening bound is the last child's code as is when inclusive, otherwise plus one,
            // folded for an integer literal (10 gives 11) and written as n + 1 when not numeric; a
            // first child of the form x - 1 then closes with ..<x, anything else with ... and the
            // child.
            builder.append("(").append(
                    if (isInclusive) start.code else
                        try { (start.code.toInt() + 1).toString() }
                        catch (e: NumberFormatException) { "${start.code} + 1" }
            )
            (end as? BinaryExpression)
                    ?.takeIf { it.operator?.text == "-" && it.right?.code == "1" }
                    ?.let { builder.append("..<").append(it.left) } ?: builder.append("...").append(end)
            builder.append(").reversed()")
        }
    }
}
