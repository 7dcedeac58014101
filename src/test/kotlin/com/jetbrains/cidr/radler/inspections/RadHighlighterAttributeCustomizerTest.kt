/*
 * Checks the order in which RadHighlighterAttributeCustomizer picks a text attributes key. The
 * dead-code attribute id overrides everything, then a known attribute id wins, then the external
 * name, and the result is null when neither is known.
 */
package com.jetbrains.cidr.radler.inspections

import com.intellij.openapi.editor.colors.CodeInsightColors
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys
import com.jetbrains.rider.daemon.generated.ReSharperAttributesIds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RadHighlighterAttributeCustomizerTest {
  private val customizer = RadHighlighterAttributeCustomizer()

  @Test
  fun `dead code wins, then the attribute id, then the external name`() {
    // The first three calls share one external name, so only the attribute id decides the first
    // two results.
    assertEquals(CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES,
                 customizer.getTextAttributesKey("ReSharper.CPP_LINE_COMMENT", ReSharperAttributesIds.DEAD_CODE))
    assertEquals(OCHighlightingKeys.OC_KEYWORD,
                 customizer.getTextAttributesKey("ReSharper.CPP_LINE_COMMENT", "ReSharper C++ Keyword"))
    assertEquals(OCHighlightingKeys.OC_LINE_COMMENT, customizer.getTextAttributesKey("ReSharper.CPP_LINE_COMMENT", "unknown id"))
    assertNull(customizer.getTextAttributesKey("unknown name", "unknown id"))
    assertNull(customizer.getTextAttributes("unknown name"))
  }
}
