/*
 * Resolves frontend highlighter styling for backend highlight names: getTextAttributesKey tries
 * the attribute id first and then the external name, while getTextAttributes uses only the
 * external name and reads the global color scheme.
 */
package com.jetbrains.cidr.radler.inspections

import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.rdclient.highlighting.FrontendHighlighterAttributeCustomizer
import com.jetbrains.rider.daemon.generated.ReSharperAttributesIds

class RadHighlighterAttributeCustomizer : FrontendHighlighterAttributeCustomizer {
  override fun getTextAttributes(externalName: String): TextAttributes? {
    // An unknown external name yields null rather than a default style.
    val key = RadTextAttributesKeyProcessor.externalName2Key[externalName] ?: return null
    return EditorColorsManager.getInstance().globalScheme.getAttributes(key)
  }

  override fun getTextAttributesKey(externalName: String, attributeId: String): TextAttributesKey? {
    // Dead code always uses the standard unused-element key, before either map is consulted.
    if (attributeId == ReSharperAttributesIds.DEAD_CODE) {
      return CodeInsightColors.NOT_USED_ELEMENT_ATTRIBUTES
    }

    return RadTextAttributesKeyProcessor.attributeId2Key[attributeId] ?: RadTextAttributesKeyProcessor.externalName2Key[externalName]
  }
}
