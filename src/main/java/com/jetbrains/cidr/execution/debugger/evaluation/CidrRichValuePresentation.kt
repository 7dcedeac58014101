/*
 * Turns an encoded value string into styled debugger text by handing each recognized token to the
 * renderer method for its kind. Text between tokens is drawn with identifier colouring.
 * renderValue walks the string with ValueRendererUtils.readRichValueToken, flushes any plain text
 * before each token and dispatches on the token type letter. String and char tokens are split into
 * a prefix and a quoted part before rendering. Output changes when the renderer is a value-text
 * extractor, and in unit-test mode when RENDER_UI_VALUE is set.
 */
package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.util.Key
import com.intellij.testFramework.TestModeFlags
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.ui.tree.nodes.XValuePresentationUtil
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRendererUtils
import kotlin.jvm.JvmField
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class CidrRichValuePresentation(val value: String, private val type: String? = null) : XValuePresentation() {

  /**
   * When the value and the type are both empty there is nothing to separate, so no separator is
   * drawn.
   */
  override fun getSeparator(): String = if (value.isEmpty() && type.isNullOrEmpty()) "" else super.getSeparator()
  override fun getType(): String? = type

  override fun renderValue(renderer: XValueTextRenderer) {
    val app = ApplicationManager.getApplication()
    // The UI rendering path is forced only in unit-test mode and only when the RENDER_UI_VALUE
    // test flag is on.
    val renderUiValue = app.isUnitTestMode && TestModeFlags.`is`(RENDER_UI_VALUE)
    // Extraction mode, which drops comments and quote decoration, applies only to text-extracting
    // renderers, and RENDER_UI_VALUE turns it off.
    val valueExtractor = XValuePresentationUtil.isValueTextExtractor(renderer) && !renderUiValue
    var currentIndex = 0
    var renderedIndex = 0
    var attrs = DefaultLanguageHighlighterColors.IDENTIFIER
    // Unmatched characters are only skipped and stay pending; for "x = <token>" the text "x = " is
    // flushed as one piece before the token is rendered.
    while (currentIndex < value.length) {
      val richToken = ValueRendererUtils.readRichValueToken(value, currentIndex)
      if (richToken != null) {
        if (renderedIndex < currentIndex) {
          renderer.renderValue(value.substring(renderedIndex, currentIndex), attrs)
        }
        renderToken(renderer, richToken, valueExtractor, renderUiValue)
        // Both indices jump past the token, so its encoded characters are never emitted as plain
        // text.
        renderedIndex = richToken.endIndex
        currentIndex = richToken.endIndex
      }
      else {
        currentIndex++
      }
    }
    // Plain text after the last token, or the whole value when there are no tokens, is emitted
    // here.
    if (renderedIndex < value.length) {
      renderer.renderValue(value.substring(renderedIndex), attrs)
    }
  }

  private fun renderToken(renderer: XValueTextRenderer, richToken: ValueRendererUtils.RichValueToken, valueExtractor: Boolean, renderUiValue: Boolean) {
    val richTokenContents = richToken.tokenContent
    when (richToken.tokenType) {
      VALUE -> {
        renderer.renderValue(richTokenContents)
      }
      KEYWORD -> {
        renderer.renderKeywordValue(richTokenContents)
      }
      STRING -> {
        renderStringToken(renderer, richTokenContents, valueExtractor, renderUiValue)
      }
      CHAR -> {
        renderCharToken(renderer, richTokenContents, valueExtractor)
      }
      NUMBER -> {
        renderer.renderNumericValue(richTokenContents)
      }
      COMMENT -> {
        // Comments only annotate the view, so they are left out of extracted text.
        if (!valueExtractor) {
          renderer.renderComment(richTokenContents)
        }
      }
      else -> renderer.renderValue(richTokenContents)
    }
  }

  private fun renderStringToken(renderer: XValueTextRenderer,
                                token: String,
                                valueExtractor: Boolean,
                                renderUiValue: Boolean) {
    val unprefixed = ValueRendererUtils.trimStringPrefix(token)
    when {
      // A token with no opening double quote after its prefix is shown verbatim.
      unprefixed.startsWith("\"") -> renderString(renderer, token, unprefixed, valueExtractor, renderUiValue)
      else -> renderer.renderValue(token)
    }
  }

  private fun renderCharToken(renderer: XValueTextRenderer,
                              token: String,
                              valueExtractor: Boolean) {
    val unprefixed = ValueRendererUtils.trimStringPrefix(token)
    when {
      unprefixed.startsWith("'") -> {
        renderChar(renderer, token, unprefixed, valueExtractor)
      }
      else -> renderer.renderValue(token)
    }
  }

  private fun renderString(renderer: XValueTextRenderer,
                           token: String,
                           quotedString: String,
                           valueExtractor: Boolean,
                           renderUiValue: Boolean) {
    // The prefix is whatever trimStringPrefix stripped from the front of the token, and it is
    // empty when nothing was stripped.
    val prefix = token.removeSuffix(quotedString)
    // Each call strips at most one quote, so "a" becomes a and inner quotes stay.
    val noQuotes = quotedString.removePrefix("\"").removeSuffix("\"")
    if (valueExtractor) {
      // Extracted text omits the prefix and the surrounding quotes.
      renderer.renderStringValue(noQuotes, "\"\\", -1)
    }
    else {
      renderer.renderValue(prefix)
      if (renderUiValue) {
        // The test UI path keeps the quotes and shows control characters as escapes, so a newline
        // appears as \n.
        renderer.renderStringValue(escapeControlChars(quotedString), "\"\\", -1)
      }
      else {
        renderer.renderStringValue(noQuotes, "\"\\", -1)
      }
    }
  }

  private fun renderChar(renderer: XValueTextRenderer,
                         token: String,
                         quotedString: String,
                         valueExtractor: Boolean) {
    val prefix = token.removeSuffix(quotedString)
    val charValue = quotedString.removePrefix("'").removeSuffix("'")
    // Escaping happens before both branches, so a tab char shows as '\t' in the view and in
    // extracted text.
    val escaped = escapeControlChars(charValue)
    if (valueExtractor) {
      renderer.renderValue("$prefix'${escaped}'")
    }
    else {
      renderer.renderValue(prefix)
      // Escape sequences get escape colouring, with the quotes drawn around them separately.
      if (escaped.startsWith("\\")) {
        renderer.renderValue("'", DefaultLanguageHighlighterColors.STRING)
        renderer.renderValue(escaped, DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE)
        renderer.renderValue("'", DefaultLanguageHighlighterColors.STRING)
      }
      else {
        renderer.renderValue("'${escaped}'", DefaultLanguageHighlighterColors.STRING)
      }
    }
  }

  /**
   * Only the eight listed control characters are rewritten to C-style escapes, and a backslash
   * already in the input is not doubled.
   */
  private fun escapeControlChars(s: String): String {
    val result = StringBuilder(s.length)
    for (c in s) {
      when (c) {
        '\u0000' -> result.append("\\0")
        '\u0007' -> result.append("\\a")
        '\b' -> result.append("\\b")
        '\t' -> result.append("\\t")
        '\n' -> result.append("\\n")
        '\u000b' -> result.append("\\v")
        '\u000c' -> result.append("\\f")
        '\r' -> result.append("\\r")
        else -> result.append(c)
      }
    }
    return result.toString()
  }

  /**
   * These letters follow MARK to give a token's type, and END follows the closing MARK;
   * CidrRichValueBuilder writes tokens in this layout.
   */
  companion object {
    const val MARK = '\u00fe'
    const val STRING = 'S'
    const val KEYWORD = 'K'
    const val NUMBER = 'N'
    const val COMMENT = 'C'
    const val CHAR = 'H'
    const val VALUE = 'V'
    const val END = 'E'

    /**
     * Read only when the application is in unit-test mode.
     */
    @ApiStatus.Internal
    @JvmField
    val RENDER_UI_VALUE: Key<Boolean> = Key.create("CidrRichValuePresentation.extractUiValue");

    @ApiStatus.Internal
    @JvmField
    val COPY_SECONDARY_HEX_VALUE: Key<Boolean> = Key.create("CidrValuePresentation.copySecondaryHexValue")

  }
}
