// Stand-in for the C-family language engine's OCHighlightingLexer: the lexer of the editor highlighting.
// Without the language engine it finds no tokens in the text it is given.
package com.jetbrains.cidr.lang.lexer

import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.psi.tree.IElementType

class OCHighlightingLexer(val settings: CidrLexerSettings) {
  private var buffer: CharSequence = ""

  var tokenType: IElementType? = null
    private set
  var tokenStart: Int = 0
    private set
  var tokenEnd: Int = 0
    private set

  fun start(text: CharSequence) {
    buffer = text
    tokenType = null
    tokenStart = text.length
    tokenEnd = text.length
  }

  fun advance() {
    tokenType = null
    tokenStart = buffer.length
    tokenEnd = buffer.length
  }

  companion object {
    @JvmField
    val PREFIX_TYPE: IElementType = IElementType("STRING_PREFIX", null)
  }
}
