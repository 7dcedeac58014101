/*
 * Checks RadColorSettingsPage's demo text. Every tag name in it must be a key of the additional
 * highlighting tag map, the STRINGIFY macro definition and a tagged macro parameter must be
 * present, and SEMANTIC_DEMO must be gone.
 */
package com.jetbrains.cidr.radler.settings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RadColorSettingsPageTest {
  @Test
  fun `every tag of the demo text maps to a key, with the macro definition added and the placeholder dropped`() {
    val page = RadColorSettingsPage()
    val text = page.demoText
    val tags = Regex("</?(\\w+)>").findAll(text).map { it.groupValues[1] }.toSet()

    assertEquals(emptySet<String>(), tags - page.additionalHighlightingTagToDescriptorMap!!.keys)
    assertTrue(text.contains("#define <macro>STRINGIFY</macro>(<macro_par>x</macro_par>)"))
    assertTrue(text.contains("<macro_par><cd_comment_tag_val>A</cd_comment_tag_val></macro_par>"))
    assertFalse(text.contains("SEMANTIC_DEMO"))
  }
}
