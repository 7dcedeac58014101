/*
 * Defines the editor text attribute keys for CMake highlighting, all created once in the companion
 * object under a shared name prefix. Most keys fall back to a platform default colour, so schemes
 * without CMake entries still colour the text. The literal and property keys instead chain to one
 * another, and the command key has no fallback.
 */
package com.jetbrains.cmake.colors

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

class CMakeHighlightingKeys {
  companion object {
    /**
     * Changing this renames every key, so scheme entries saved under the old names would no longer
     * match.
     */
    private const val NAME_PREFIX = "com.jetbrains.cmake."

    val TA_PARENTHESES: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES)
    val TA_LINE_COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
    val TA_SEMICOLON: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON)
    val TA_KEYWORD: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
    val TA_BRACKETS: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)

    /**
     * Created without a fallback, so it gets no special look unless a scheme defines it.
     */
    val TA_COMMAND: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "COMMAND")
    val TA_ARGUMENT_KEYWORD: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "ARGUMENT_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
    val TA_ARGUMENT_STRING: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "STRING_TEXT", DefaultLanguageHighlighterColors.STRING)
    val TA_ARGUMENT_NUMERIC: TextAttributesKey = TextAttributesKey.createTextAttributesKey(NAME_PREFIX + "NUMERIC_TEXT", DefaultLanguageHighlighterColors.NUMBER)

    val TA_ARGUMENT_LITERAL_GENERAL: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
      NAME_PREFIX + "ARGUMENT_LITERAL",
      DefaultLanguageHighlighterColors.LOCAL_VARIABLE)

    /**
     * Falls back to the general literal key, which must already be initialized; the declaration
     * order above ensures this.
     */
    val TA_ARGUMENT_LITERAL_CMAKE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
      NAME_PREFIX + "ARGUMENT_LITERAL_CMAKE", TA_ARGUMENT_LITERAL_GENERAL)

    val TA_ARGUMENT_PROPERTY_GENERAL: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
      NAME_PREFIX + "ARGUMENT_PROPERTY",
      TA_ARGUMENT_LITERAL_GENERAL)

    /**
     * Fallback chain: CMake property, then general property, then general literal, then the local
     * variable colour.
     */
    val TA_ARGUMENT_PROPERTY_CMAKE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
      NAME_PREFIX + "ARGUMENT_PROPERTY_CMAKE", TA_ARGUMENT_PROPERTY_GENERAL)

    val TA_VALID_STRING_ESCAPE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
      NAME_PREFIX + "VALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE)

    val TA_INVALID_STRING_ESCAPE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
      NAME_PREFIX + "INVALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE)
  }
}
