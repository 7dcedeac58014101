package com.jetbrains.cmake.psi

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CMakeSyntaxHighlighterFactoryTest {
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
}
