/*
 * Checks the HTML that formatHoverInfo builds from clangd hover data and an optional data-flow
 * value: one <b> section per known fact, joined by <br/>.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.documentation

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClionHoverInfo
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFAFiniteNumberValue
import com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider.OCDFARangeValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ClangHoverInfoFormatTest {
  @Test
  fun hoverInfoSections() {
    val info = ClionHoverInfo("&\"abc\"[0]", 0L, 12L, 4L, true, true, false, null)
    // The value pointing into a literal is shown as the literal itself, an offset of 0 adds no
    // Offset section, and the padding is appended to the size.
    assertEquals("<b>Value</b> = \"abc\"<br/><b>Size</b> = 12 bytes (+ 4 padding)<br/><b>Copy</b>: construction, assignment",
                 formatHoverInfo(info, null))
  }

  @Test
  fun dfaValuesTakePriorityOverHoverValue() {
    val info = ClionHoverInfo("007", 8L, null, null, null, null, false, true)
    val range = OCDFARangeValue(OCDFAFiniteNumberValue(1), OCDFAFiniteNumberValue(9))
    // A data-flow range replaces the hover value, 007 on its own is shown as 7, and with neither
    // input there is no text.
    assertEquals("<b>Value range</b> = [ 1, 9 ]<br/><b>Offset</b> = 8 bytes<br/><b>Move</b>: assignment", formatHoverInfo(info, range))
    assertEquals("<b>Value</b> = 7", formatHoverInfo(ClionHoverInfo("007", null, null, null, null, null, null, null), null))
    assertNull(formatHoverInfo(null, null))
  }
}
