// Stand-in for the C/C++ language engine's OCTokenTypes: the token types and token sets the callers name.
package com.jetbrains.cidr.lang.parser;

import com.intellij.psi.tree.TokenSet;

public interface OCTokenTypes extends OCLexerTokenTypes {
  OCElementType IDENTIFIER = new OCElementType("IDENTIFIER");
  OCElementType STRING_LITERAL = new OCElementType("STRING_LITERAL");
  OCElementType EQ = new OCElementType("EQ");
  OCElementType SEMICOLON = new OCElementType("SEMICOLON");
  OCElementType WHITE_SPACE = new OCElementType("WHITE_SPACE");
  OCElementType BLOCK_COMMENT = new OCElementType("BLOCK_COMMENT");
  OCElementType EOL_COMMENT = new OCElementType("EOL_COMMENT");

  TokenSet WHITESPACES = TokenSet.create(WHITE_SPACE);
  TokenSet COMMENTS = TokenSet.create(BLOCK_COMMENT, EOL_COMMENT);

  OCElementType CONDITIONALLY_NON_COMPILED_COMMENT = new OCElementType("CONDITIONALLY_NON_COMPILED_COMMENT");
  TokenSet ALL_STRINGS = TokenSet.create(STRING_LITERAL);

  OCElementType HEADER_PATH_LITERAL = new OCElementType("HEADER_PATH_LITERAL");

  TokenSet WHITE_SPACE_OR_COMMENT_BIT_SET = TokenSet.orSet(WHITESPACES, COMMENTS);

  com.intellij.psi.tree.IFileElementType OC_LIGHT_FILE =
    new com.intellij.psi.tree.IFileElementType("OC_LIGHT_FILE", com.jetbrains.cidr.lang.OCLanguage.getInstance());
  TokenSet LIGHT_COMMENTS = TokenSet.create(BLOCK_COMMENT.getLightType(), EOL_COMMENT.getLightType());

  OCElementType INTEGER_LITERAL = new OCElementType("INTEGER_LITERAL");
  OCElementType FLOAT_LITERAL = new OCElementType("FLOAT_LITERAL");
  OCPunctuatorElementType ANDAND = new OCPunctuatorElementType("ANDAND", "&&");
  OCPunctuatorElementType OROR = new OCPunctuatorElementType("OROR", "||");
  TokenSet LOGIC_OPERATIONS = TokenSet.create(ANDAND, OROR);

  OCElementType CONST_KEYWORD = new OCElementType("CONST_KEYWORD");
  OCElementType DELETE_KEYWORD = new OCElementType("DELETE_KEYWORD");
  OCElementType VOLATILE_KEYWORD = new OCElementType("VOLATILE_KEYWORD");
  OCElementType STATIC_KEYWORD = new OCElementType("STATIC_KEYWORD");
  /** The keyword token types by name ("OCKeyword:const"). */
  java.util.Map<String, OCElementType> ourAllNameToTokenType = java.util.Map.of(
    "OCKeyword:const", CONST_KEYWORD, "OCKeyword:delete", DELETE_KEYWORD,
    "OCKeyword:volatile", VOLATILE_KEYWORD, "OCKeyword:static", STATIC_KEYWORD);

  OCElementType IF_KEYWORD = new OCElementType("IF_KEYWORD");
  OCElementType ELSE_KEYWORD = new OCElementType("ELSE_KEYWORD");
  OCPunctuatorElementType EXCL = new OCPunctuatorElementType("EXCL", "!");
  /** Whitespace and comments; the stand-in lexer has no escaped line end to leave out. */
  TokenSet WHITE_SPACE_OR_COMMENT_BIT_SET_WITHOUT_EOL_ESCAPE = WHITE_SPACE_OR_COMMENT_BIT_SET;
  OCPunctuatorElementType LPAR = new OCPunctuatorElementType("LPAR", "(");
  OCPunctuatorElementType RPAR = new OCPunctuatorElementType("RPAR", ")");
}
