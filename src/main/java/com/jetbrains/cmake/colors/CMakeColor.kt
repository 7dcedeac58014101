/*
 * Maps CMake lexer token types to editor highlighting colors. Each constant lazily builds a
 * TextAttributesKey named after itself, which inherits the given default key when one is supplied.
 * Each constant also builds a descriptor that pairs the key with a human-readable label.
 * fromElementType picks the constant for a token type, or returns null for tokens left uncoloured.
 */
package com.jetbrains.cmake.colors

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.OptionsBundle
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.util.NlsContexts
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.cpp.CMakeBundle
import com.jetbrains.cmake.psi.CMakeHighlightingLexer
import com.jetbrains.cmake.psi.CMakeTokenTypes

/**
 * humanName and key are plain constructor parameters, not properties; only the lazy initializers
 * below read them.
 */
enum class CMakeColor(
  @NlsContexts.AttributeDescriptor humanName: String,
  key: TextAttributesKey? = null
) {
  PARENTHESES(OptionsBundle.message("options.language.defaults.parentheses"), DefaultLanguageHighlighterColors.PARENTHESES),
  LINE_COMMENT(OptionsBundle.message("options.language.defaults.line.comment"), DefaultLanguageHighlighterColors.LINE_COMMENT),
  SEMICOLON(OptionsBundle.message("options.language.defaults.semicolon"), DefaultLanguageHighlighterColors.SEMICOLON),
  KEYWORD(OptionsBundle.message("options.language.defaults.keyword"), DefaultLanguageHighlighterColors.KEYWORD),
  BRACKETS(OptionsBundle.message("options.language.defaults.brackets"), DefaultLanguageHighlighterColors.BRACKETS),
  VALID_STRING_ESCAPE(OptionsBundle.message("options.language.defaults.valid.esc.seq"), DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE),
  INVALID_STRING_ESCAPE(OptionsBundle.message("options.language.defaults.invalid.esc.seq"), DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE),
  /**
   * COMMAND passes no default key, so its attributes key is created with a null fallback and
   * inherits no default color.
   */
  COMMAND(CMakeBundle.message("options.language.command")),
  LITERAL(CMakeBundle.message("options.language.literal"), DefaultLanguageHighlighterColors.LOCAL_VARIABLE);

  /**
   * Created on first access, with an external name that includes the constant name, for example
   * "com.jetbrains.cmake.LITERAL" for LITERAL.
   */
  val textAttributesKey by lazy { TextAttributesKey.createTextAttributesKey(
    "com.jetbrains.cmake.$name", key) }
  /**
   * Uses the same key as textAttributesKey, so a color chosen for this label applies to tokens
   * mapped to this constant.
   */
  val attributesDescriptor: AttributesDescriptor by lazy { AttributesDescriptor(humanName, textAttributesKey) }

  companion object {
    fun fromElementType(type: IElementType): CMakeColor? = when (type) {
      CMakeTokenTypes.LPAR, CMakeTokenTypes.RPAR -> PARENTHESES
      CMakeTokenTypes.COMMENT -> LINE_COMMENT
      CMakeTokenTypes.SEMI -> SEMICOLON
      // Plain literals, bracket literals and variable names all share the LITERAL color.
      CMakeTokenTypes.LITERAL, CMakeHighlightingLexer.BRACKET_LITERAL, CMakeTokenTypes.VARIABLE_NAME -> LITERAL
      CMakeTokenTypes.ID -> COMMAND
      CMakeTokenTypes.IF, CMakeTokenTypes.ELSE, CMakeTokenTypes.ELSEIF, CMakeTokenTypes.ENDIF,
      CMakeTokenTypes.WHILE, CMakeTokenTypes.ENDWHILE, CMakeTokenTypes.FOREACH, CMakeTokenTypes.ENDFOREACH,
      CMakeTokenTypes.BREAK, CMakeTokenTypes.CONTINUE,
      CMakeTokenTypes.FUNCTION, CMakeTokenTypes.ENDFUNCTION, CMakeTokenTypes.MACRO, CMakeTokenTypes.ENDMACRO -> KEYWORD
      CMakeTokenTypes.BRACKET_ARG_START, CMakeTokenTypes.BRACKET_ARG_END -> BRACKETS
      // The start and end tokens of a variable reference are colored as valid string escapes.
      CMakeTokenTypes.VARIABLE_REFERENCE_START, CMakeTokenTypes.VARIABLE_REFERENCE_END -> VALID_STRING_ESCAPE
      // Bad characters get the invalid-escape color; any token type not listed above gets null,
      // meaning no CMake color.
      TokenType.BAD_CHARACTER -> INVALID_STRING_ESCAPE
      else -> null
    }
  }
}
