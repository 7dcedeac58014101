/*
 * Splits a console line into path-like tokens and single-character whitespace tokens, each
 * carrying a position shifted by offset. Quoting keeps whitespace inside one token, and a
 * backslash skips the next character. Surrounding quotes are stripped from a token's text but stay
 * within its range.
 */
package com.jetbrains.cidr.execution.console

class ConsolePathTokenizer(val offset: Int, val s: String) {
  data class Token(val s: String, val start: Int, val end: Int)

  val tokens: List<Token>

  init {
    val tokens = mutableListOf<Token>()
    var mark = 0
    var stringMark: Char? = null
    var escapeMode = false

    var i = 0
    while (i < s.length) {
      val c = s[i]

      // The character after a backslash is skipped, so it cannot toggle quoting or split a token.
      if (escapeMode) {
        i += 1
        escapeMode = false
        continue
      }

      when (c) {
        '"', '\'' -> {
          if (stringMark == null) {
            stringMark = c
          }
          else if (stringMark == c) {
            stringMark = null
          }
          i += 1
        }
        '\\' -> {
          escapeMode = true
          i += 1
        }
        else -> {
          if (c.isWhitespace()) {
            if (stringMark == null && i > mark) {
              tokens.add(Token(s.substring(mark, i).removeSurrounding("\"").removeSurrounding("'"), offset + mark, offset + i))
              mark = i + 1
            }
            if (stringMark == null) mark = i + 1
            tokens.add(Token(c.toString(), offset + i, offset + i +1))
          }
          i++
        }
      }
    }

    /**
     * Flushes the trailing token; for example, "a b" at offset 10 yields a(10..11), space(11..12)
     * and b(12..13).
     */
    if (mark < s.length) {
      tokens.add(Token(s.substring(mark, s.length).removeSurrounding("\"").removeSurrounding("'"), offset + mark, offset + s.length))
    }
    this.tokens = tokens
  }
}
