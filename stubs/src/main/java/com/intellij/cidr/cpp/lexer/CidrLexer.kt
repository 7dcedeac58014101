// Stand-in for the C-family lexer engine's CidrLexer: a lexer over a text for lexer settings; it yields no tokens.
package com.intellij.cidr.cpp.lexer

import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.lexer.OCTokenTypeProvider

class CidrLexer(val settings: CidrLexerSettings, val tokenTypeProvider: OCTokenTypeProvider) {
  private var buffer: CharSequence = ""

  fun start(text: CharSequence) {
    buffer = text
  }

  /** The current token; null at the end of the text (always, since the stand-in lexes nothing). */
  val tokenType: IElementType?
    get() = null

  val tokenText: String
    get() = ""

  fun advance() {}
}
