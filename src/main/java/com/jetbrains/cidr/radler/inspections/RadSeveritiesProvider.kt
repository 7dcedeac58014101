package com.jetbrains.cidr.radler.inspections

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * The engine's hint level: a severity just above plain information, drawn with its own colour key.
 */
class RadSeveritiesProvider {
  companion object {
    @JvmField
    val HINT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("ReSharper.HINT")

    @JvmField
    val HINT_SEVERITY: HighlightSeverity = HighlightSeverity("HINT", 11) // INFORMATION is 10
  }
}
