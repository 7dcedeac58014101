/*
 * Builds editor folding regions for module map files. A recursive visitor walks the whole PSI tree
 * and adds a region for each module body, for each block comment spanning several lines, and for
 * each run of adjacent end-of-line comments. addDescriptor turns a start node and an end node into
 * one text range. A run is found by stepping over siblings in both directions, crossing only
 * whitespace that holds exactly one line feed. Regions start expanded, and the builder is
 * DumbAware, so it runs while indexes are not ready.
 */
package com.jetbrains.cidr.lang.modulemap.editor

import com.intellij.lang.ASTNode
import com.intellij.lang.folding.CustomFoldingBuilder
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.BLOCK_COMMENT
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.EOL_COMMENT
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.L_CURLY
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.MODULE_DECLARATION
import com.jetbrains.cidr.lang.modulemap.ModuleMapParserTypes.R_CURLY
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapModuleDeclaration
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapRecursiveVisitor

internal class ModuleMapFoldingBuilder : CustomFoldingBuilder(), DumbAware {
  override fun buildLanguageFoldRegions(
    descriptors: MutableList<FoldingDescriptor>,
    root: PsiElement,
    document: Document,
    quick: Boolean
  ) {
    root.accept(object : ModuleMapRecursiveVisitor() {
      override fun visitModuleDeclaration(o: ModuleMapModuleDeclaration) {
        // super is called first so that nested module declarations get their own regions. The
        // region runs from "{" to "}"; without "}" it runs to the end of the declaration, and
        // without "{" no region is added.
        super.visitModuleDeclaration(o)
        val node = o.node
        val lcurly = node.findChildByType(L_CURLY) ?: return
        val rcurly = node.findChildByType(R_CURLY)
        addDescriptor(descriptors, node, lcurly, rcurly ?: node)
      }

      override fun visitComment(comment: PsiComment) {
        super.visitComment(comment)
        val node = comment.getNode()
        val elementType = node.elementType
        if (elementType == BLOCK_COMMENT) {
          if (node.textContains('\n')) {
            addDescriptor(descriptors, node, node, node)
          }
        }
        else if (elementType == EOL_COMMENT) {
          // first is found by walking backward and last by walking forward; a lone comment has
          // first === last and gets no region.
          val first = findLastEolCommentNode(node, false)
          val last = findLastEolCommentNode(node, true)
          if (first !== last) {
            addDescriptor(descriptors, node, first, last)
          }
        }
      }
    })
  }

  override fun getLanguagePlaceholderText(node: ASTNode, range: TextRange): String {
    // Module bodies fold to "{…}", and comments fold to "…".
    return if (node.elementType == MODULE_DECLARATION) "{…}" else "…"
  }

  override fun isRegionCollapsedByDefault(node: ASTNode): Boolean {
    return false
  }

  private fun addDescriptor(descriptors: MutableList<FoldingDescriptor>, node: ASTNode, start: ASTNode, finish: ASTNode) {
    descriptors.add(FoldingDescriptor(node, TextRange(start.textRange.startOffset, finish.textRange.endOffset)))
  }

  private fun findLastEolCommentNode(node: ASTNode, forward: Boolean): ASTNode {
    // Follows nextEolCommentNode until it returns null and keeps the farthest node; if there is no
    // neighbour, the result is the node itself.
    return generateSequence(node) { nextEolCommentNode(it, forward) }.last()
  }

  /**
   * For a comment, then "\n", then a comment, this returns the second comment. With "\n\n" in
   * between, the whitespace is not skipped, so the run ends at the blank line.
   */
  private fun nextEolCommentNode(node: ASTNode, forward: Boolean): ASTNode? {
    val next = node.next(forward) ?: return null
    val node1 = skipWhiteSpaceWithOneLineFeed(next, forward) ?: return null
    return if (node1.getElementType() == ModuleMapParserTypes.EOL_COMMENT) node1 else null
  }

  private fun skipWhiteSpaceWithOneLineFeed(node: ASTNode, forward: Boolean): ASTNode? {
    // Whitespace that does not have exactly one line feed is returned unchanged, and the type
    // check in nextEolCommentNode then rejects it.
    return if (isWhitespaceWithOneLineFeed(node)) node.next(forward) else node
  }

  private fun isWhitespaceWithOneLineFeed(node: ASTNode): Boolean {
    return node.elementType == TokenType.WHITE_SPACE && node.getText().count { it == '\n' } == 1
  }

  private fun ASTNode.next(forward: Boolean): ASTNode? {
    // Moves only between siblings at the same tree level.
    return if (forward) this.getTreeNext() else this.getTreePrev()
  }
}
