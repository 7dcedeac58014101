/*
 * Declares one text attributes key per kind of Meson token or construct; a highlighter picks them
 * by field, while colour schemes store them under names such as MESON_STRING.
 */
package com.jetbrains.cidr.meson.colors

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey

/**
 * The editor colour keys of meson.build files, each falling back to the shared default for its kind.
 */
class MesonHighlightingKeys {
  companion object {
    val TA_IDENTIFIER_GENERAL: TextAttributesKey = createTextAttributesKey("MESON_IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER)
    val TA_PARENTHESES: TextAttributesKey = createTextAttributesKey("MESON_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES)
    val TA_BRACKETS: TextAttributesKey = createTextAttributesKey("MESON_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)
    val TA_BRACES: TextAttributesKey = createTextAttributesKey("MESON_BRACES", DefaultLanguageHighlighterColors.BRACES)
    /**
     * Assignment and the other operators share the operation-sign default, so they look alike
     * until a scheme sets one of them.
     */
    val TA_ASSIGNMENT: TextAttributesKey = createTextAttributesKey("MESON_ASSIGNMENT", DefaultLanguageHighlighterColors.OPERATION_SIGN)
    /**
     * Logic words, keywords and booleans all fall back to the keyword colour; only the Meson keys
     * tell them apart.
     */
    val TA_LOGIC: TextAttributesKey = createTextAttributesKey("MESON_LOGIC", DefaultLanguageHighlighterColors.KEYWORD)
    val TA_OPERATOR: TextAttributesKey = createTextAttributesKey("MESON_OPERATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN)
    val TA_STRING: TextAttributesKey = createTextAttributesKey("MESON_STRING", DefaultLanguageHighlighterColors.STRING)
    /**
     * The field is TA_NUMERIC, but the name stored in schemes is MESON_NUMBER.
     */
    val TA_NUMERIC: TextAttributesKey = createTextAttributesKey("MESON_NUMBER", DefaultLanguageHighlighterColors.NUMBER)
    val TA_COMMENT: TextAttributesKey = createTextAttributesKey("MESON_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
    val TA_KEYWORD: TextAttributesKey = createTextAttributesKey("MESON_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
    /**
     * Valid and invalid escapes get separate keys, so a scheme can mark the invalid ones
     * differently.
     */
    val TA_VALID_STRING_ESCAPE: TextAttributesKey =
      createTextAttributesKey("MESON_VALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE)
    val TA_INVALID_STRING_ESCAPE: TextAttributesKey =
      createTextAttributesKey("MESON_INVALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE)
    val TA_BOOLEAN: TextAttributesKey = createTextAttributesKey("MESON_BOOLEAN", DefaultLanguageHighlighterColors.KEYWORD)
    val TA_FUNC_CALL: TextAttributesKey = createTextAttributesKey("MESON_FUNCTION_CALL", DefaultLanguageHighlighterColors.FUNCTION_CALL)
    /**
     * Method calls fall back to the instance-method colour, not the function-call colour used for
     * plain calls.
     */
    val TA_METH_CALL: TextAttributesKey = createTextAttributesKey("MESON_METHOD_CALL", DefaultLanguageHighlighterColors.INSTANCE_METHOD)
    val TA_KEY: TextAttributesKey = createTextAttributesKey("MESON_KEY", DefaultLanguageHighlighterColors.PARAMETER)
  }
}
