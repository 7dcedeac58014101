/*
 * Colours C-family source by its tokens. The lexer is built for the file's language kind and
 * standard. Each token type is then matched to one of the editor's highlighting keys, or to no
 * key.
 */
package com.jetbrains.cidr.radler.fileType

import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.cidr.cpp.lexer.OCLexer
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys
import com.jetbrains.cidr.lang.parser.OCTokenTypes

/**
 * Highlights a C-family file by its tokens, lexed for the given language kind and standard.
 */
class RadFileHighlighter(private val languageKind: OCLanguageKind, private val languageStandard: OCLanguageStandard) : SyntaxHighlighterBase() {
  /**
   * The lexer is set up for highlighting with the given standard, so tokens are split the way that
   * language version reads them.
   */
  override fun getHighlightingLexer(): Lexer =
    OCLexer(CidrLexerSettings.forLanguage(languageKind).forHighlighting().setLanguageStandard(languageStandard).build())

  /**
   * The first matching case wins. Strings and comments are tested before the keyword case, so a
   * string token is coloured as a string even if the map of names also holds it.
   */
  override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> = pack(
    when {
      // A null key, here or from the else branch, makes pack return an empty array, so the token
      // gets no highlighting.
      tokenType == null -> null
      OCTokenTypes.ALL_STRINGS.contains(tokenType) -> OCHighlightingKeys.OC_STRING
      tokenType == OCTokenTypes.EOL_COMMENT -> OCHighlightingKeys.OC_LINE_COMMENT
      tokenType == OCTokenTypes.BLOCK_COMMENT -> OCHighlightingKeys.OC_BLOCK_COMMENT
      tokenType == OCTokenTypes.CONDITIONALLY_NON_COMPILED_COMMENT -> OCHighlightingKeys.CONDITIONALLY_NOT_COMPILED
      tokenType == OCTokenTypes.INTEGER_LITERAL || tokenType == OCTokenTypes.FLOAT_LITERAL -> OCHighlightingKeys.OC_NUMBER
      tokenType == OCTokenTypes.HEADER_PATH_LITERAL -> OCHighlightingKeys.OC_HEADER_PATH
      tokenType == OCTokenTypes.SEMICOLON -> OCHighlightingKeys.OC_SEMICOLON
      OCTokenTypes.LOGIC_OPERATIONS.contains(tokenType) || tokenType == OCTokenTypes.EQ -> OCHighlightingKeys.OC_OPERATION_SIGN
      // Any token type that is a value of OCTokenTypes.ourAllNameToTokenType counts as a keyword,
      // but only after every earlier case has failed.
      OCTokenTypes.ourAllNameToTokenType.containsValue(tokenType) -> OCHighlightingKeys.OC_KEYWORD
      else -> null
    })
}
