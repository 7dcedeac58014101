/*
 * Checks the token-to-color map of the CMake syntax highlighter, obtained without a project or
 * file, and runs its highlighting lexer over one line to compare each colored token's text with
 * its key. Control-flow command tokens are expected to share the KEYWORD key, bracket literals and
 * reference names to use the string color, and a token with no mapping to get an empty array.
 */
package com.jetbrains.cmake.psi

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CMakeSyntaxHighlighterFactoryTest {
  /**
   * Created with a null project and a null file.
   */
  private val highlighter = CMakeSyntaxHighlighterFactory().getSyntaxHighlighter(null, null)

  @Test
  fun `control commands share the keyword colour and bracket literals are strings`() {
    assertArrayEquals(arrayOf(CMakeSyntaxHighlighterFactory.KEYWORD), highlighter.getTokenHighlights(CMakeTokenTypes.ENDWHILE))
    assertArrayEquals(arrayOf(DefaultLanguageHighlighterColors.STRING), highlighter.getTokenHighlights(CMakeHighlightingLexer.BRACKET_LITERAL))
    assertArrayEquals(arrayOf(DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE), highlighter.getTokenHighlights(CMakeVarReferenceLexer.VAR_REFERENCE_START))
  }

  @Test
  fun `unmapped token gets no colour`() {
    assertEquals(0, highlighter.getTokenHighlights(CMakeTokenTypes.QUOTE).size)
  }

  @Test
  fun `the highlighting lexer colours a CMake text by its tokens`() {
    val lexer = highlighter.highlightingLexer
    lexer.start("IF(\${A} [[b]]) # c")
    val colours = ArrayList<Pair<String, TextAttributesKey?>>()
    // A null token type marks the end of the text.
    while (lexer.tokenType != null) {
      // Tokens with no single color, such as the spaces, are left out; one with several keys would
      // be left out too.
      highlighter.getTokenHighlights(lexer.tokenType).singleOrNull()?.let { colours.add(lexer.tokenText to it) }
      lexer.advance()
    }
    // The reference name A and the bracket content b take the string color, while their delimiters
    // take the escape and bracket colors.
    assertEquals(listOf("IF" to CMakeSyntaxHighlighterFactory.KEYWORD, "(" to DefaultLanguageHighlighterColors.PARENTHESES,
                        "\${" to DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE, "A" to DefaultLanguageHighlighterColors.STRING,
                        "}" to DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE, "[[" to DefaultLanguageHighlighterColors.BRACKETS,
                        "b" to DefaultLanguageHighlighterColors.STRING, "]]" to DefaultLanguageHighlighterColors.BRACKETS,
                        ")" to DefaultLanguageHighlighterColors.PARENTHESES, "# c" to DefaultLanguageHighlighterColors.LINE_COMMENT), colours)
  }
}
