/*
 * Builds a rich value with CidrRichValueBuilder, renders it through CidrRichValuePresentation into
 * a recorder, and compares the recorded parts and the copied text. Tokens are marked in the string
 * with CidrRichValuePresentation.MARK, and the presentation turns each one into the matching
 * renderer call; text outside tokens is drawn with the identifier key. A token with no end is
 * drawn as plain text.
 */
package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.idea.startApplication
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.ui.tree.nodes.XValuePresentationUtil
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.CidrRichValueBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CidrRichValuePresentationTest {
  /** Writes each rendered part as kind:text. */
  private class Recorder : XValuePresentation.XValueTextRenderer {
    val parts = mutableListOf<String>()
    override fun renderValue(value: String) { parts += "value:$value" }
    override fun renderStringValue(value: String) { parts += "string:$value" }
    override fun renderNumericValue(value: String) { parts += "number:$value" }
    override fun renderKeywordValue(value: String) { parts += "keyword:$value" }
    /**
     * A part drawn with an explicit attribute key is recorded under the key's external name, such
     * as DEFAULT_STRING.
     */
    override fun renderValue(value: String, key: TextAttributesKey) { parts += "${key.externalName}:$value" }
    /**
     * The extra highlighting arguments are ignored, so this overload records the same way as the
     * plain string one.
     */
    override fun renderStringValue(value: String, additionalSpecialCharsToHighlight: String?, maxLength: Int) { parts += "string:$value" }
    override fun renderComment(comment: String) { parts += "comment:$comment" }
    override fun renderSpecialSymbol(symbol: String) { parts += "symbol:$symbol" }
    override fun renderError(error: String) { parts += "error:$error" }
  }

  /**
   * Placed inside the string value below to show that a MARK within a token's text is kept as
   * ordinary text.
   */
  private val mark = CidrRichValuePresentation.MARK

  @Test
  fun `tokens built by the builder render by kind, copied text drops comments and quotes`() {
    startApplication(emptyList())
    val rich = CidrRichValueBuilder()
      .append("{n = ").appendNumber("42").append(", s = ").appendString("L\"a${mark}b\"")
      .append(", c = ").appendChar("'\n'").appendKeyword(" true").appendComment(" // 2 items").append("}")
      .richValue
    val presentation = CidrRichValuePresentation(rich, "Pair")

    val recorder = Recorder()
    presentation.renderValue(recorder)
    // The string token is split: its L prefix is drawn as a plain value and only the text between
    // the quotes as a string, MARK included. The character token starts with an empty plain value,
    // then draws the quotes as strings and the \n escape with its own escape key between them.
    assertEquals(listOf("DEFAULT_IDENTIFIER:{n = ", "number:42", "DEFAULT_IDENTIFIER:, s = ", "value:L", "string:a${mark}b",
                        "DEFAULT_IDENTIFIER:, c = ", "value:", "DEFAULT_STRING:'", "DEFAULT_VALID_STRING_ESCAPE:\\n",
                        "DEFAULT_STRING:'", "keyword: true", "comment: // 2 items", "DEFAULT_IDENTIFIER:}"), recorder.parts)

    // The copied text leaves out the comment and the string's prefix and quotes, while the
    // character keeps its quotes and its escape as written.
    assertEquals("{n = 42, s = a${mark}b, c = '\\n' true}", XValuePresentationUtil.computeValueText(presentation))
  }

  @Test
  fun `an unterminated token is plain text, and an empty value has no separator`() {
    startApplication(emptyList())
    // The marked text has no end, so it cannot form a token.
    val broken = "x = ${mark}N42"
    val recorder = Recorder()
    CidrRichValuePresentation(broken).renderValue(recorder)
    // The whole string is drawn as one identifier part.
    assertEquals(listOf("DEFAULT_IDENTIFIER:$broken"), recorder.parts)

    // With no type the separator is empty; with a type it is ' = '.
    assertEquals("", CidrRichValuePresentation("").separator)
    assertEquals(" = ", CidrRichValuePresentation("", "int").separator)
  }
}
