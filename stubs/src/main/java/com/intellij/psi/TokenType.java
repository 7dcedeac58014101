// Stand-in for the host platform's TokenType: the token kinds every language's lexer shares.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

public interface TokenType {
  IElementType WHITE_SPACE = new IElementType("WHITE_SPACE");
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER");
  IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT");

  IElementType CODE_FRAGMENT = new IElementType("CODE_FRAGMENT");
}
