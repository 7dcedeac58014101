/*
 * Base node that renders its code through a fresh CodeBuilder and can splice new statements next
 * to the statement that contains it.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

abstract class NodeImpl(override val prototype: PsiElement? = null) : Node {
    override var parent: Node? = null
    override val code get() = CodeBuilder().append(this).resultCode

    private fun insertStatementForPosition(statement: Statement, position: Position) {
        var prev: Node = this
        var current = parent
        // Climbs parents until it reaches a CodeBlock or the root; prev ends as the direct child
        // of that block on the path.
        while (current !is CodeBlock && current?.parent != null) {
            prev = current
            current = current?.parent
        }

        // The root is used only when it is a TopLevel; the insert is dropped if that enclosing
        // child is not a Statement.
        val codeBlock = current as? CodeBlock ?: current as? TopLevel ?: return
        val statement1 = prev as? Statement ?: return
        val index = codeBlock.children.indexOf(statement1)

        when (position) {
            Position.ABOVE -> codeBlock.children.add(index, statement)
            Position.BELOW -> codeBlock.children.add(index + 1, statement)
        }
    }

    fun insertStatementAbove(statement: Statement) =
            insertStatementForPosition(statement, Position.ABOVE)

    fun insertStatementBelow(statement: Statement) =
            insertStatementForPosition(statement, Position.BELOW)

    private enum class Position { ABOVE, BELOW }
}
