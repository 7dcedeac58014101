/*
 * Holds one lexed token: its element type, its start and end offsets in the lexed text, and its
 * text.
 */
package com.jetbrains.cmake.psi

import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

internal data class Token(val type: IElementType, val start: Int, val end: Int, val text: String) {

  val length = end - start

  fun errorToken(): Token {
    return Token(
      TokenType.ERROR_ELEMENT, start, end, text
    )
  }
}
