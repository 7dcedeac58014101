/*
 * Tests the accessors of OCIfStatementImpl on trees built by hand, without a parser. Children are
 * appended to a bare CompositeElement in source order. Small private PSI classes supply the token,
 * condition, statement and declaration-statement shapes. Three layouts are checked: a full
 * if-else, an if whose then branch is missing before else, and an if with an init declaration
 * ahead of the condition.
 */
package com.jetbrains.cidr.lang.psi.impl

import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.impl.source.tree.TreeElement
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.parser.OCElementTypes
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCCondition
import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCDeclarationStatement
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCStatement
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class OCIfStatementImplTest {
  /**
   * A token is only an empty composite carrying the given element type; its type is the only thing
   * that tells keywords and parentheses apart here.
   */
  private class Token(type: IElementType) : CompositePsiElement(type)
  /**
   * The condition has no expression or declaration and a zero offset; only its element type and
   * interface matter.
   */
  private class Condition : CompositePsiElement(OCElementTypes.CONDITION), OCCondition {
    override fun getExpression(): OCExpression? = null
    override fun getDeclaration(): OCDeclaration? = null
    override fun getComplexOffset() = 0L
  }
  /**
   * Open so Init can extend it. Every statement shares a debug-named element type with no
   * language.
   */
  private open class Statement : CompositePsiElement(IElementType("STATEMENT", null)), OCStatement {
    override fun getComplexOffset() = 0L
  }
  /**
   * Implementing OCDeclarationStatement is what makes this node eligible to be the init statement.
   */
  private class Init : Statement(), OCDeclarationStatement {
    override fun getDeclaration(): OCDeclaration? = null
  }

  private fun ifOf(vararg children: TreeElement): OCIfStatementImpl {
    val node = CompositeElement(IElementType("IF_STATEMENT", null))
    // addChild with a null anchor appends at the end, so the children keep their argument order,
    // which the accessors read by position.
    children.forEach { node.addChild(it, null) }
    return OCIfStatementImpl(node)
  }

  private fun token(type: IElementType) = Token(type)

  @Test
  fun `branches are read by their place around the condition and the else keyword`() {
    val condition = Condition()
    val then = Statement()
    val otherwise = Statement()
    val full = ifOf(token(OCTokenTypes.IF_KEYWORD), token(OCTokenTypes.LPAR), condition, token(OCTokenTypes.RPAR), then,
                    token(OCTokenTypes.ELSE_KEYWORD), otherwise)
    assertSame(condition, full.condition)
    assertSame(then, full.thenBranch)
    assertSame(otherwise, full.elseBranch)
    assertNull(full.initStatement)

    // "if (c) else s": the then branch is missing, not the else statement.
    val noThen = Statement()
    // Nothing sits between RPAR and ELSE_KEYWORD, so the statement after else must be taken as the
    // else branch and not as the then branch.
    val missing = ifOf(token(OCTokenTypes.IF_KEYWORD), token(OCTokenTypes.LPAR), Condition(), token(OCTokenTypes.RPAR),
                       token(OCTokenTypes.ELSE_KEYWORD), noThen)
    assertNull(missing.thenBranch)
    assertSame(noThen, missing.elseBranch)

    // "if (int i = 0; c) s": the declaration before the condition is the init statement; no else.
    val init = Init()
    // The init declaration sits between LPAR and the condition; the one statement after RPAR is
    // the then branch, and there is no else.
    val withInit = ifOf(token(OCTokenTypes.IF_KEYWORD), token(OCTokenTypes.LPAR), init, Condition(), token(OCTokenTypes.RPAR), Statement())
    assertSame(init, withInit.initStatement)
    assertNull(withInit.elseBranch)
  }
}
