// Stand-in for the C/C++ language engine's OCLexerTokenTypes: the token types the callers name.
package com.jetbrains.cidr.lang.parser;

import com.intellij.psi.tree.IElementType;

public interface OCLexerTokenTypes {
  IElementType LBRACE = new IElementType("LBRACE", null);
  IElementType RBRACE = new IElementType("RBRACE", null);
  com.intellij.psi.tree.TokenSet LIGHT_COMMENTS = OCTokenTypes.LIGHT_COMMENTS;
  com.intellij.psi.tree.TokenSet ALL_STRINGS = OCTokenTypes.ALL_STRINGS;
}
