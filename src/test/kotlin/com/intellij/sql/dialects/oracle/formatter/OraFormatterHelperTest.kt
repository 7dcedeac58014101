/*
 * Checks how the Oracle package block splits its children and sets wrap and indent, and which
 * blocks the helper creates. node fakes an AST node with a type and children. layout feeds a list
 * of nodes to a SqlOraPackageBlock, so its nested blocks can be inspected before and after
 * configureFormattingAttributes. A package is expected to split into a header, the IS or AS
 * keyword, one indented content block of declarations, then END and the trailing name. After AS, a
 * wrapped body is expected to stay a single block with no children.
 */
package com.intellij.sql.dialects.oracle.formatter

import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.oracle.OraElementTypes
import com.intellij.sql.dialects.oracle.formatter.model.OraWrappedBodyBlock
import com.intellij.sql.dialects.oracle.formatter.model.OraWrappedClauseBlock
import com.intellij.sql.dialects.oracle.formatter.model.SqlOraPackageBlock
import com.intellij.sql.formatter.model.BlockRole
import com.intellij.sql.formatter.model.NONE_INDENT
import com.intellij.sql.formatter.model.NORMAL_INDENT
import com.intellij.sql.formatter.model.SqlKeyword
import com.intellij.sql.formatter.model.SqlNodeBlock
import com.intellij.sql.psi.SqlCommonKeywords
import com.intellij.sql.psi.SqlCompositeElementTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OraFormatterHelperTest {
  /**
   * A minimal node whose getChildren ignores the filter and returns the given children.
   */
  private fun node(type: IElementType, vararg children: ASTNode): ASTNode = object : ASTNode {
    override fun getElementType() = type
    override fun getChildren(filter: com.intellij.psi.tree.TokenSet?) = arrayOf(*children)
  }

  private val name = IElementType("NAME")
  /**
   * A stub element type that the package block is expected to take as a declaration.
   */
  private val procedure = IStubElementType<Any, Any>("ORA_PROCEDURE")

  private fun layout(vararg nodes: ASTNode) = SqlOraPackageBlock().apply { produceNestedBlocks(nodes.toList()) }

  @Test
  fun `package blocks split header, indented declarations and END`() {
    // The children are name, IS, procedure, generic element, name, END, name. The expected split
    // is name | IS | content (procedure, generic element, name) | END | name, which makes 5
    // blocks.
    val block = layout(node(name), node(SqlCommonKeywords.SQL_IS), node(procedure), node(SqlCompositeElementTypes.SQL_GENERIC_ELEMENT),
                       node(name), node(SqlCommonKeywords.SQL_END), node(name))
    val blocks = block.nestedBlocks
    assertEquals(5, blocks.size)
    assertTrue(blocks[1] is SqlKeyword && blocks[3] is SqlKeyword)
    val content = blocks[2] as SqlNodeBlock
    // The procedure stub and the generic element count as declarations, and the bare name before
    // END gets no role.
    assertEquals(listOf(BlockRole.ELEMENT, BlockRole.ELEMENT, BlockRole.NONE), content.nestedBlocks.map { it.role })

    // Both calls are needed: the parent's call sets wrap and indent on its direct blocks, and the
    // content's call sets them on the declarations inside it.
    block.configureFormattingAttributes()
    content.configureFormattingAttributes()
    // IS stays on the header line, with no wrap and no indent.
    assertNull(blocks[1].myWrap)
    assertSame(NONE_INDENT, blocks[1].myIndent)
    // END always starts a new line.
    assertEquals(WrapType.ALWAYS, blocks[3].myWrap.type)
    assertSame(NORMAL_INDENT, content.myIndent)
    assertEquals(WrapType.ALWAYS, content.myWrap.type)
    // Both declarations share one wrap object, and the role-less name gets none.
    assertSame(content.nestedBlocks[0].myWrap, content.nestedBlocks[1].myWrap)
    assertNull(content.nestedBlocks[2].myWrap)
  }

  @Test
  fun `AS wraps only when the setting asks and a package without END keeps its declarations`() {
    // With no END, the three blocks are name, AS and the content holding the one procedure.
    val block = layout(node(name), node(SqlCommonKeywords.SQL_AS), node(procedure))
    // The setting must be in place before configureFormattingAttributes runs.
    block.context.sql.ROUTINE_AS_WRAP = true
    block.configureFormattingAttributes()
    assertEquals(3, block.nestedBlocks.size)
    // With the setting on, AS always wraps.
    assertEquals(WrapType.ALWAYS, block.nestedBlocks[1].myWrap.type)
    assertEquals(listOf(BlockRole.ELEMENT), (block.nestedBlocks[2] as SqlNodeBlock).nestedBlocks.map { it.role })
  }

  @Test
  fun `oracle types get their blocks and a wrapped body stays one opaque block`() {
    val helper = OraFormatterHelper()
    // A type body statement uses the package block.
    assertTrue(helper.instantiateBlock(OraElementTypes.Stubs.ORA_CREATE_TYPE_BODY_STATEMENT) is SqlOraPackageBlock)
    assertNull(helper.instantiateBlock(name))

    val clause = OraWrappedClauseBlock()
    // The clause is AS followed by ORA_WRAPPED_BODY holding two names, and setup builds the nested
    // blocks from these children.
    clause.setup(null, node(OraElementTypes.Misc.ORA_WRAPPED_CLAUSE, node(SqlCommonKeywords.SQL_AS),
                            node(IElementType("ORA_WRAPPED_BODY"), node(name), node(name))))
    val body = clause.nestedBlocks[1]
    assertTrue(clause.nestedBlocks[0] is SqlKeyword)
    // The children of the wrapped body make no blocks, so its text stays one piece.
    assertTrue(body is OraWrappedBodyBlock && body.nestedBlocks.isEmpty())
  }
}
