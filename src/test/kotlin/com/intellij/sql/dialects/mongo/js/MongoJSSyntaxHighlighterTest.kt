/*
 * Checks the highlighter's token-to-colour map. Three literal kinds map to STRING, and block
 * comments map to COMMENT, whose fallback key is the default line comment. Tokens with no entry,
 * and null, get an empty array.
 */
package com.intellij.sql.dialects.mongo.js

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MongoJSSyntaxHighlighterTest {
  private val highlighter = MongoJSSyntaxHighlighter()

  @Test
  fun `literal kinds share the string colour and comments fall back to line comments`() {
    for (token in listOf(JSElementTypes.STRING_LITERAL, JSElementTypes.BACKQUOTE, JSElementTypes.REGEXP_LITERAL)) {
      assertArrayEquals(arrayOf(MongoJSSyntaxHighlighter.STRING), highlighter.getTokenHighlights(token))
    }
    assertArrayEquals(arrayOf(MongoJSSyntaxHighlighter.COMMENT), highlighter.getTokenHighlights(JSElementTypes.C_STYLE_COMMENT))
    // The fallback is compared by external name only.
    assertEquals("DEFAULT_LINE_COMMENT", MongoJSSyntaxHighlighter.COMMENT.fallbackAttributeKey?.externalName)
  }

  @Test
  fun `unknown tokens get no colour`() {
    assertEquals(0, highlighter.getTokenHighlights(JSElementTypes.PROPERTY).size)
    assertEquals(0, highlighter.getTokenHighlights(null).size)
  }
}
