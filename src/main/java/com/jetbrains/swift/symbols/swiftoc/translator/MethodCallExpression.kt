/*
 * Renders a method call as Swift text from the owner and member code plus the parenthesized
 * argument list, with special cases chosen by the member name.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class MethodCallExpression(prototype: PsiElement? = null) : MemberExpressionBase(prototype) {
    private val arguments get() = firstChild(ParenthesizedArgumentList::class)
    override fun addCodeTo(builder: CodeBuilder) {
        val memberName = owner?.code
        val identifierName = member?.code

        // Objective-C allocation and retain calls collapse to the owner expression
        when (identifierName) {
            "retain" -> builder.append(memberName)
            "new", "init" -> builder.append(memberName).append(arguments)
            "alloc" -> builder.append(memberName)
            else -> {
                // A call on self drops the receiver, so self.foo(x) becomes foo(x); any other
                // owner is kept before a dot.
                when(memberName) {
                    "self" -> builder.append(identifierName).append(arguments)
                    else -> builder.append(memberName + ".").append(identifierName).append(arguments)
                }
            }
        }
    }
}
