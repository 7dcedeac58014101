// Stand-in for the Mongo JS language engine's element types: the tokens and tree nodes of its lexer and parser.
package com.intellij.sql.dialects.mongo.js

import com.intellij.database.script.MongoJSLanguage
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

object JSElementTypes {
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
  @JvmField val SEMICOLON = IElementType("SEMICOLON")
  @JvmField val COMMA = IElementType("COMMA")
  @JvmField val DOT = IElementType("DOT")
  @JvmField val STRING_LITERAL = IElementType("STRING_LITERAL")
  @JvmField val STRING_TEMPLATE_EXPRESSION = IElementType("STRING_TEMPLATE_EXPRESSION")
  @JvmField val STRING_TEMPLATE_PART = IElementType("STRING_TEMPLATE_PART")
  @JvmField val BACKQUOTE = IElementType("BACKQUOTE")
  @JvmField val REGEXP_LITERAL = IElementType("REGEXP_LITERAL")
  @JvmField val NUMERIC_LITERAL = IElementType("NUMERIC_LITERAL")
  @JvmField val LBRACE = IElementType("LBRACE")
  @JvmField val RBRACE = IElementType("RBRACE")
  @JvmField val LBRACKET = IElementType("LBRACKET")
  @JvmField val RBRACKET = IElementType("RBRACKET")
  @JvmField val LPAR = IElementType("LPAR")
  @JvmField val RPAR = IElementType("RPAR")
  @JvmField val END_OF_LINE_COMMENT = IElementType("END_OF_LINE_COMMENT")
  @JvmField val C_STYLE_COMMENT = IElementType("C_STYLE_COMMENT")
  @JvmField val PROPERTY = IElementType("PROPERTY")
  @JvmField val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
  @JvmField val LITERAL_EXPRESSION = IElementType("LITERAL_EXPRESSION")
  @JvmField val SHOW_STATEMENT = IElementType("SHOW_STATEMENT")
  @JvmField val USE_STATEMENT = IElementType("USE_STATEMENT")
  @JvmField val ARGUMENT_LIST = IElementType("ARGUMENT_LIST")

  @JvmField val MONGO_JS_FILE = IFileElementType("MONGO_JS_FILE", MongoJSLanguage)

  @JvmField val COMMENTS: TokenSet = TokenSet.create(END_OF_LINE_COMMENT, C_STYLE_COMMENT)
  @JvmField val STRING_LITERALS: TokenSet = TokenSet.create(STRING_LITERAL)
  @JvmField val JS_RESERVED_AND_STRICT_KEYWORDS: TokenSet = TokenSet.EMPTY
}
