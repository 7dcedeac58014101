/*
 * Derives the whole if-block structure from one parent-to-children table. Types that appear only
 * as parents become top-level and types that appear only as children become keywords. Every parent
 * counts as a block. getDirectChildrenElementTypes reads the same table and answers an empty set
 * for a null or unlisted parent.
 */
package com.jetbrains.cmake.editor

import com.intellij.codeInsight.highlighting.AbstractCodeBlockSupportHandler
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.jetbrains.cmake.psi.CMakeTokenTypes.*

/**
 * Describes the block structure of CMake `if`/`elseif`/`else`/`endif` commands for code block support.
 */
class CMakeCodeBlockSupportHandler : AbstractCodeBlockSupportHandler() {

  override fun getTopLevelElementTypes(): TokenSet = TOP_LEVEL_ELEMENTS

  override fun getKeywordElementTypes(): TokenSet = KEYWORD_ELEMENTS

  override fun getBlockElementTypes(): TokenSet = BLOCK_ELEMENTS

  override fun getDirectChildrenElementTypes(parentElementType: IElementType?): TokenSet =
    if (parentElementType == null) TokenSet.EMPTY else HIERARCHY_MAP[parentElementType] ?: TokenSet.EMPTY

  private companion object {

    /**
     * Must stay above the init block, because Kotlin runs companion initializers in textual order
     * and init reads this map.
     */
    private val HIERARCHY_MAP = mapOf<IElementType, TokenSet>(
      C_MAKE_IF_COMMAND to TokenSet.create(
        IF,
        C_MAKE_IF_COMMAND_CALL,
        C_MAKE_ELSE_IF_COMMAND,
        C_MAKE_ELSE_COMMAND,
        C_MAKE_END_IF_COMMAND
      ),
      C_MAKE_ELSE_IF_COMMAND to TokenSet.create(ELSEIF, C_MAKE_ELSE_IF_COMMAND_CALL),
      C_MAKE_ELSE_COMMAND to TokenSet.create(ELSE, C_MAKE_ELSE_COMMAND_CALL),
      C_MAKE_END_IF_COMMAND to TokenSet.create(ENDIF, C_MAKE_END_IF_COMMAND_CALL)
    )

    private val TOP_LEVEL_ELEMENTS: TokenSet

    private val KEYWORD_ELEMENTS: TokenSet

    private val BLOCK_ELEMENTS: TokenSet

    /**
     * C_MAKE_IF_COMMAND is a parent and never a child, so it alone is top-level.
     * C_MAKE_ELSE_IF_COMMAND is both a parent and a child of the if command, so it is a block but
     * not top-level. IF, ELSEIF, ELSE, ENDIF and the four *_CALL types are children only, so all
     * eight become keywords.
     */
    init {
      val parents = LinkedHashSet<IElementType>()
      val children = LinkedHashSet<IElementType>()

      for ((parent, immediateChildren) in HIERARCHY_MAP) {
        parents.add(parent)
        children.addAll(immediateChildren.types)
      }

      TOP_LEVEL_ELEMENTS = TokenSet.create(*(parents - children).toTypedArray())
      KEYWORD_ELEMENTS = TokenSet.create(*(children - parents).toTypedArray())
      BLOCK_ELEMENTS = TokenSet.create(*parents.toTypedArray())
    }
  }

}
