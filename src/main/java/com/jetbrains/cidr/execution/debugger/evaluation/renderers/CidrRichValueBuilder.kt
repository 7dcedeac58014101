/*
 * Builds the encoded string that CidrRichValuePresentation parses, by appending plain text and
 * typed tokens in call order. Each typed method writes MARK, its type letter, the content with
 * MARK doubled, then MARK and END. Calls chain, and richValue returns everything appended so far.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation.Companion.CHAR
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation.Companion.COMMENT
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation.Companion.END
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation.Companion.KEYWORD
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation.Companion.MARK
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation.Companion.NUMBER
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation.Companion.STRING

class CidrRichValueBuilder {
  private val builder = StringBuilder()

  /**
   * Plain text is appended unescaped, so a caller must not pass text containing MARK here.
   */
  fun append(s: String): CidrRichValueBuilder {
    builder.append(s)
    return this
  }

  fun appendString(quotedString: String): CidrRichValueBuilder = append(STRING, quotedString)

  fun appendComment(comment: String): CidrRichValueBuilder = append(COMMENT, comment)

  fun appendNumber(number: String): CidrRichValueBuilder = append(NUMBER, number)

  fun appendChar(value: String): CidrRichValueBuilder = append(CHAR, value)

  fun appendKeyword(keyword: String): CidrRichValueBuilder = append(KEYWORD, keyword)

  /**
   * For example, appendNumber("42") appends MARK, N, 4, 2, MARK, END.
   */
  private fun append(token: Char, value: String): CidrRichValueBuilder {
    builder.append(MARK)
    builder.append(token)
    // Doubling every MARK inside the content keeps a lone MARK followed by END as the only closing
    // sequence.
    builder.append(escapeRichValueMark(value))
    builder.append(MARK)
    builder.append(END)
    return this
  }

  /**
   * Reading does not clear the buffer, so later appends extend the same value.
   */
  val richValue: String get() = builder.toString()

  private fun escapeRichValueMark(s: String) = s.replace(UNESCAPED_MARK, ESCAPED_MARK)

  companion object {
    private const val UNESCAPED_MARK = CidrRichValuePresentation.MARK.toString()
    private const val ESCAPED_MARK = CidrRichValuePresentation.MARK.toString() + CidrRichValuePresentation.MARK.toString()
  }
}
