/*
 * Accumulates translated source text: each node's addCodeTo calls back into these append
 * overloads. The builder also copies formatting from the node's PSI prototype: leading indentation
 * for statement and comment nodes, and at most one trailing comment. Read resultCode once
 * appending is done.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.jetbrains.cidr.lang.formatting.OCCodeBlock
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCBlockStatement

class CodeBuilder {
    private val builder = StringBuilder()
    /**
     * These token texts are skipped, along with whitespace, when looking past a node for a
     * trailing comment.
     */
    private val punctuators = setOf("(", ")", "&&", "||")

    fun append(node: Node?, end: String = ""): CodeBuilder {
        if (node != null) {
            appendWhitespacesBefore(node)
            node.addCodeTo(this)
            appendComments(node)
            builder.append(end)
        }
        return this
    }

    fun append(nodes: List<Node>, separator: String = " "): CodeBuilder {
        nodes.forEach { append(it, separator) }
        // drop the separator after the last node
        if (nodes.isNotEmpty())
            // Example: with ", " the text "a, b, " becomes "a, b"; the last node's trailing
            // comment sits before the removed separator, so it is kept.
            builder.setLength(builder.length - separator.length)
        return this
    }

    fun append(text: String?): CodeBuilder {
        builder.append(text)
        return this
    }

    private fun appendComments(node: Node) {
        val prototype = node.prototype ?: return
        val parent = prototype.parent
        // Nodes whose prototype sits directly in a block statement, code block or file get no
        // trailing comment copied.
        if (parent is OCBlockStatement || parent is OCCodeBlock || parent is PsiFile) return

        var sibling = prototype.nextSibling ?: return

        var startWhitespace: String? = null
        // The loop stops at the first sibling that is neither whitespace nor a punctuator, so at
        // most one comment is copied; a punctuator resets the pending whitespace to empty.
        while (sibling is PsiWhiteSpace || punctuators.contains(sibling.text)) {
            startWhitespace = (sibling as? PsiWhiteSpace)?.text ?: ""
            sibling = sibling.nextSibling ?: return
            if (sibling is PsiComment) {
                builder.append(startWhitespace)
                // end-of-line comments are written as block comments
                if (sibling.tokenType == OCTokenTypes.EOL_COMMENT) {
                    // The newline is added only for non-statement nodes; the block form keeps text
                    // appended later on the same line outside the comment.
                    builder.append("/*" + sibling.text.substringAfter("//") + " */" + if (node !is Statement) "\n" else "")
                } else
                    builder.append(sibling.text)
            }
        }
    }

    private fun appendWhitespacesBefore(node: Node) {
        if (node is Statement || node is EolComment || node is BlockComment) {
            val prototype = node.prototype ?: return
            var sibling = prototype.prevSibling ?: return
            // Only the nearest whitespace loses its first newline, so "\n    " gives four spaces;
            // earlier whitespace siblings are copied whole.
            var whitespace = sibling.text.replaceFirst("\n", "")
            while (sibling is PsiWhiteSpace) {
                builder.append(whitespace)
                sibling = sibling.prevSibling ?: return
                whitespace = sibling.text
            }
        }
    }

    val resultCode get() = builder.toString()
}
