/*
 * Builds the formatter's block tree for Meson files from the AST, one block per non-blank child
 * node. Wrap and alignment are fixed when a block is constructed, by the wrapping builder passed
 * from the parent. Indents and spacing are delegated to the indenting and spacing builders.
 * buildChildren derives a child wrapping builder from this block, so child blocks get wraps in the
 * context of their parent.
 */
package com.jetbrains.cidr.meson.formatting

import com.intellij.formatting.Block
import com.intellij.formatting.ChildAttributes
import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.lang.ASTNode
import com.intellij.psi.formatter.common.AbstractBlock
import com.jetbrains.cidr.meson.psi.MesonTokenTypes

/**
 * AST-based formatting block.
 */
class MesonCodeBlock(
    node: ASTNode,
    private val wrappingBuilder: MesonWrappingBuilder,
    internal val spacingBuilder: MesonSpacingBuilder,
    private val parent: MesonCodeBlock?
) : AbstractBlock(
    node,
    wrappingBuilder.getWrap(parent, node),
    wrappingBuilder.getAlignment(parent, node)
) {

    /**
     * The indent depends on the parent block; the root has a null parent.
     */
    override fun getIndent(): Indent {
        return indentingBuilder.getIndenting(parent, this)
    }

    override fun getSpacing(child1: Block?, child2: Block): Spacing? {
        return spacingBuilder.getSpacing(this, child1, child2)
    }

    /**
     * A node with no AST children is a leaf and gets no child blocks.
     */
    override fun isLeaf(): Boolean {
        return node.firstChildNode == null
    }

    override fun getChildAttributes(newChildIndex: Int): ChildAttributes {
        return ChildAttributes(indentingBuilder.getChildIndenting(this, newChildIndex), null)
    }

    override fun buildChildren(): List<Block> {
        if (isLeaf) {
            return EMPTY
        }

        // Derived per parent, so each level of the tree gets its own wrapping context, while
        // spacingBuilder is shared unchanged.
        val childWrappingBuilder = MesonWrappingBuilder.childBuilder(this, wrappingBuilder)
        return node.getChildren(null)
            .asSequence()
            .filter(Companion::isValidForBlock)
            .map { MesonCodeBlock(it, childWrappingBuilder, spacingBuilder, this) }
            .toMutableList()
    }

    companion object {
        /**
         * Stateless use is assumed, since a single builder serves all blocks.
         */
        private val indentingBuilder = MesonIndentingBuilder()

        /**
         * Skips EOL and EOF tokens and any node whose text trims to empty, so a whitespace-only
         * node such as "  \n" gets no block.
         */
        fun isValidForBlock(node: ASTNode): Boolean {
            return node.elementType != MesonTokenTypes.EOL &&
                    node.elementType != MesonTokenTypes.EOF &&
                    node.text.trim().isNotEmpty()
        }
    }
}
