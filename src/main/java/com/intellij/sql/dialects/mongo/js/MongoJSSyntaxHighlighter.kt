/*
 * Maps the token types produced by a Mongo JavaScript lexer to editor colour keys for syntax
 * highlighting. The platform takes the lexer from getHighlightingLexer, runs it over the text, and
 * asks getTokenHighlights for the keys of each token type it yields. The companion holds the keys,
 * each created once with a default colour as fallback.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType

class MongoJSSyntaxHighlighter : SyntaxHighlighterBase() {
  override fun getHighlightingLexer(): Lexer {
    // The generated lexer is wrapped in JSFlexAdapter so the highlighter receives it through the
    // Lexer interface.
    return JSFlexAdapter(_MongoJSLexer(null, false))
  }

  /**
   * Branches are tested top to bottom and the first match wins. Matched types get a one-element
   * array built by pack, and unmatched types get an empty array, which leaves the token
   * uncoloured.
   */
  override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> {
    return when {
      tokenType == JSElementTypes.IDENTIFIER -> pack(IDENT)
      tokenType == JSElementTypes.SEMICOLON -> pack(SEMICOLON)
      tokenType == JSElementTypes.COMMA -> pack(COMMA)
      tokenType == JSElementTypes.DOT -> pack(DOT)
      // Template parts, backquotes and regular-expression literals all use the STRING colour, so a
      // colour scheme cannot tell them apart from plain string literals.
      tokenType == JSElementTypes.STRING_LITERAL
      || tokenType == JSElementTypes.STRING_TEMPLATE_EXPRESSION
      || tokenType == JSElementTypes.STRING_TEMPLATE_PART
      || tokenType == JSElementTypes.BACKQUOTE
      || tokenType == JSElementTypes.REGEXP_LITERAL -> pack(STRING)
      tokenType == JSElementTypes.NUMERIC_LITERAL -> pack(DefaultLanguageHighlighterColors.NUMBER)
      tokenType == JSElementTypes.LBRACE || tokenType == JSElementTypes.RBRACE -> pack(BRACES)
      tokenType == JSElementTypes.LBRACKET || tokenType == JSElementTypes.RBRACKET -> pack(BRACKETS)
      tokenType == JSElementTypes.LPAR || tokenType == JSElementTypes.RPAR -> pack(PARENS)
      // Every token type in the COMMENTS set shares one key, so block and line comments look the
      // same.
      JSElementTypes.COMMENTS.contains(tokenType) -> pack(COMMENT)
      JSElementTypes.JS_RESERVED_AND_STRICT_KEYWORDS.contains(tokenType) -> pack(KEYWORD)
      else -> EMPTY_KEYS
    }
  }

  companion object {
    /**
     * The first argument is the external key name that colour schemes store. Renaming it drops any
     * colour a user customised. The second argument is used whenever a scheme defines nothing for
     * that name.
     */
    val COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "MONGO_JS_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)

    val STRING: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "MONGO_JS_STRING", DefaultLanguageHighlighterColors.STRING)

    val KEYWORD: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)

    val PARENS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_PARENS", DefaultLanguageHighlighterColors.PARENTHESES)

    val BRACKETS: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)

    val BRACES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_BRACES", DefaultLanguageHighlighterColors.BRACES)

    /**
     * Identifiers fall back to plain text colour, so they look uncoloured unless a scheme sets
     * MONGO_JS_IDENT.
     */
    val IDENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_IDENT", HighlighterColors.TEXT)

    val SEMICOLON: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON)

    val COMMA: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_COMMA", DefaultLanguageHighlighterColors.COMMA)

    val DOT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_DOT", DefaultLanguageHighlighterColors.DOT)

    val PROPERTY: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_PROPERTY_KEY", DefaultLanguageHighlighterColors.INSTANCE_FIELD)

    val DB: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MONGO_JS_DB", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION)

    /**
     * One shared empty array is returned for every token type that matches no branch.
     */
    val EMPTY_KEYS = arrayOf<TextAttributesKey>()
  }
}
