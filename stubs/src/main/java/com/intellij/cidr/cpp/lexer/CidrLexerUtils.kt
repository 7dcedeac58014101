// Stand-in for the C-family lexer engine's CidrLexerUtils: moving a lexer over whitespace and comments.
package com.intellij.cidr.cpp.lexer

import com.intellij.psi.tree.IElementType

object CidrLexerUtils {
  /** Advances past the current token and returns the token the lexer then stands on. */
  @JvmStatic
  fun goToNextSignificantToken(lexer: CidrLexer): IElementType? {
    lexer.advance()
    return lexer.tokenType
  }

  @JvmStatic
  fun isAtSignificantToken(lexer: CidrLexer): Boolean = lexer.tokenType != null
}
