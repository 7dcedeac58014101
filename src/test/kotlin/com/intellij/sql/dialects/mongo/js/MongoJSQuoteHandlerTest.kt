/*
 * Checks when a backquote token counts as a closing quote, using a fake highlighter iterator over
 * one-character tokens whose start is their index. A backquote followed by another backquote is
 * not closing, while a lone or trailing one is, and an identifier is not. After the check the
 * iterator must be back on its first token.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.psi.tree.IElementType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MongoJSQuoteHandlerTest {
  /** One-character tokens, the iterator on the first. */
  private class Tokens(private val types: List<IElementType>) : HighlighterIterator {
    /**
     * Public so the test can see where the handler left the iterator.
     */
    var index = 0
    override fun getTokenType() = types[index]
    override fun getStart() = index
    override fun getEnd() = index + 1
    override fun advance() { index++ }
    override fun retreat() { index-- }
    /**
     * Moving past the last token counts as the end, so looking ahead from a single token finds
     * nothing more.
     */
    override fun atEnd() = index >= types.size
  }

  @Test
  fun `a backquote closes unless another backquote follows, and the iterator is put back`() {
    val handler = MongoJSQuoteHandler()
    val doubled = Tokens(listOf(JSElementTypes.BACKQUOTE, JSElementTypes.BACKQUOTE))
    assertFalse(handler.isClosingQuote(doubled, 0))
    // The handler may step forward to look at the next token, but it must step back to 0 before
    // returning.
    assertEquals(0, doubled.index)
    assertTrue(handler.isClosingQuote(Tokens(listOf(JSElementTypes.BACKQUOTE)), 0))
    assertTrue(handler.isClosingQuote(Tokens(listOf(JSElementTypes.BACKQUOTE, JSElementTypes.IDENTIFIER)), 0))
    assertFalse(handler.isClosingQuote(Tokens(listOf(JSElementTypes.IDENTIFIER)), 0))
  }
}
