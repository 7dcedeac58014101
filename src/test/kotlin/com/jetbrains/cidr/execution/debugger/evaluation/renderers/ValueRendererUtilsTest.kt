/*
 * Checks how ValueRendererUtils strips string literals shown by the debugger, and how it tells
 * whether a text is a quoted string.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ValueRendererUtilsTest {
  @Test
  fun rawStringStripsQuotesPrefixesAndEllipsis() {
    assertEquals("abc", ValueRendererUtils.getRawString("\"abc\""))
    // The L prefix is removed along with the quotes.
    assertEquals("wide", ValueRendererUtils.getRawString("L\"wide\""))
    // A trailing '...' after the closing quote is dropped.
    assertEquals("abc", ValueRendererUtils.getRawString("\"abc\"..."))
    // Escapes are decoded, so the \n in the literal becomes a real newline.
    assertEquals("a\nb", ValueRendererUtils.getRawString("\"a\\nb\""))
  }

  @Test
  fun quotedStringNeedsOpeningAndClosingQuote() {
    assertTrue(ValueRendererUtils.isQuotedString("U\"x\""))
    // A single quote character has no separate closing quote, so it is not a quoted string.
    assertFalse(ValueRendererUtils.isQuotedString("\""))
    assertFalse(ValueRendererUtils.isQuotedString("plain"))
  }
}
