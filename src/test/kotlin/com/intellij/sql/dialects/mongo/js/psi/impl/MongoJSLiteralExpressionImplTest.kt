/*
 * Checks the literal expression as an injection host. Its escaper decodes a range of the regex
 * text by dropping the backslash before a slash, and it maps offsets in the decoded text back to
 * host offsets. updateText replaces the text of the first leaf. literal builds a
 * LITERAL_EXPRESSION through the AST factory with one regex leaf.
 */
package com.intellij.sql.dialects.mongo.js.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.sql.dialects.mongo.js.JSElementTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MongoJSLiteralExpressionImplTest {
  private fun literal(text: String): MongoJSLiteralExpressionImpl {
    val literal = MongoJSASTFactory().createComposite(JSElementTypes.LITERAL_EXPRESSION) as MongoJSLiteralExpressionImpl
    literal.addChild(LeafElement(JSElementTypes.REGEXP_LITERAL, text), null)
    return literal
  }

  @Test
  fun `escaper unescapes slashes and maps decoded offsets past them`() {
    // The Kotlin string is the six characters /a\/b/, and the range 1 to 5 covers a\/b.
    val host = literal("/a\\/b/")
    val range = TextRange(1, 5)
    val escaper = host.createLiteralTextEscaper()
    val decoded = StringBuilder()
    assertTrue(escaper.decode(range, decoded))
    assertEquals("a/b", decoded.toString())
    // Decoded 2 (b) is host 4, one past the two-character escape. Decoded 1, the slash, maps to
    // host 2, where its escape starts, and decoded 0 (a) is host 1.
    assertEquals(4, escaper.getOffsetInHost(2, range))
    assertEquals(2, escaper.getOffsetInHost(1, range))
    assertEquals(1, escaper.getOffsetInHost(0, range))
  }

  @Test
  fun `updateText replaces the first leaf`() {
    val host = literal("/a/")
    host.updateText("/b+/")
    assertEquals("/b+/", host.text)
  }
}
