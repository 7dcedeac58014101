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

  OCElementType CASE_KEYWORD = new OCElementType("CASE_KEYWORD");
  OCElementType DEFAULT_KEYWORD = new OCElementType("DEFAULT_KEYWORD");
  OCElementType WHILE_KEYWORD = new OCElementType("WHILE_KEYWORD");
  OCElementType CATCH_KEYWORD = new OCElementType("CATCH_KEYWORD");
  OCElementType FOR_KEYWORD = new OCElementType("FOR_KEYWORD");
  OCElementType DO_KEYWORD = new OCElementType("DO_KEYWORD");
  OCElementType TRY_KEYWORD = new OCElementType("TRY_KEYWORD");
  OCElementType STRUCT_KEYWORD = new OCElementType("STRUCT_KEYWORD");
  OCElementType CLASS_KEYWORD = new OCElementType("CLASS_KEYWORD");
  OCElementType ENUM_KEYWORD = new OCElementType("ENUM_KEYWORD");
  OCElementType UNION_KEYWORD = new OCElementType("UNION_KEYWORD");
  OCElementType RETURN_KEYWORD = new OCElementType("RETURN_KEYWORD");
  OCElementType BREAK_KEYWORD = new OCElementType("BREAK_KEYWORD");
  OCElementType CONTINUE_KEYWORD = new OCElementType("CONTINUE_KEYWORD");
  OCElementType PUBLIC_KEYWORD = new OCElementType("PUBLIC_KEYWORD");
  OCElementType PROTECTED_KEYWORD = new OCElementType("PROTECTED_KEYWORD");
  OCElementType PRIVATE_KEYWORD = new OCElementType("PRIVATE_KEYWORD");
  OCElementType TYPEDEF_KEYWORD = new OCElementType("TYPEDEF_KEYWORD");
  OCElementType SWITCH_KEYWORD = new OCElementType("SWITCH_KEYWORD");
  OCElementType TEMPLATE_CPP_KEYWORD = new OCElementType("TEMPLATE_CPP_KEYWORD");
  OCElementType NAMESPACE_CPP_KEYWORD = new OCElementType("NAMESPACE_CPP_KEYWORD");
  OCPunctuatorElementType LBRACKET = new OCPunctuatorElementType("LBRACKET", "[");
  OCPunctuatorElementType RBRACKET = new OCPunctuatorElementType("RBRACKET", "]");
  OCPunctuatorElementType COLON = new OCPunctuatorElementType("COLON", ":");
  OCPunctuatorElementType COMMA = new OCPunctuatorElementType("COMMA", ",");
  OCPunctuatorElementType LT = new OCPunctuatorElementType("LT", "<");
  OCPunctuatorElementType GT = new OCPunctuatorElementType("GT", ">");
  OCPunctuatorElementType GTGT = new OCPunctuatorElementType("GTGT", ">>");
  OCPunctuatorElementType AT = new OCPunctuatorElementType("AT", "@");
  OCPunctuatorElementType XOR = new OCPunctuatorElementType("XOR", "^");
  OCPunctuatorElementType PLUSEQ = new OCPunctuatorElementType("PLUSEQ", "+=");
  OCPunctuatorElementType MINUSEQ = new OCPunctuatorElementType("MINUSEQ", "-=");
  OCPunctuatorElementType MULTEQ = new OCPunctuatorElementType("MULTEQ", "*=");
  OCPunctuatorElementType DIVEQ = new OCPunctuatorElementType("DIVEQ", "/=");
  OCPunctuatorElementType PERCEQ = new OCPunctuatorElementType("PERCEQ", "%=");
  OCPunctuatorElementType ANDEQ = new OCPunctuatorElementType("ANDEQ", "&=");
  OCPunctuatorElementType OREQ = new OCPunctuatorElementType("OREQ", "|=");
  OCPunctuatorElementType XOREQ = new OCPunctuatorElementType("XOREQ", "^=");
  OCPunctuatorElementType LTLTEQ = new OCPunctuatorElementType("LTLTEQ", "<<=");
  OCPunctuatorElementType GTGTEQ = new OCPunctuatorElementType("GTGTEQ", ">>=");
  /** A backslash that continues a line. */
  OCElementType EOL_ESCAPE = new OCElementType("EOL_ESCAPE");
  TokenSet ASSIGNMENT_OPERATIONS = TokenSet.create(EQ, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, PERCEQ, ANDEQ, OREQ, XOREQ, LTLTEQ, GTGTEQ);
  /** The directive keywords the lexer gives at the start of a preprocessor line. */
  OCElementType INCLUDE_DIRECTIVE = new OCElementType("INCLUDE_DIRECTIVE");
  OCElementType IMPORT_DIRECTIVE = new OCElementType("IMPORT_DIRECTIVE");
  OCElementType INCLUDE_NEXT_DIRECTIVE = new OCElementType("INCLUDE_NEXT_DIRECTIVE");
  OCElementType DEFINE_DIRECTIVE = new OCElementType("DEFINE_DIRECTIVE");
  OCElementType UNDEF_DIRECTIVE = new OCElementType("UNDEF_DIRECTIVE");
  OCElementType IF_DIRECTIVE = new OCElementType("IF_DIRECTIVE");
  OCElementType IFDEF_DIRECTIVE = new OCElementType("IFDEF_DIRECTIVE");
  OCElementType IFNDEF_DIRECTIVE = new OCElementType("IFNDEF_DIRECTIVE");
  OCElementType ELIF_DIRECTIVE = new OCElementType("ELIF_DIRECTIVE");
  OCElementType ELSE_DIRECTIVE = new OCElementType("ELSE_DIRECTIVE");
  OCElementType ENDIF_DIRECTIVE = new OCElementType("ENDIF_DIRECTIVE");
  OCElementType PRAGMA_DIRECTIVE = new OCElementType("PRAGMA_DIRECTIVE");
  OCElementType ERROR_DIRECTIVE = new OCElementType("ERROR_DIRECTIVE");
}
