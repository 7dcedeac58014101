// Stand-in for the host's rdclient FrontendHighlighterAttributeCustomizer: maps the backend's highlighter attribute names to frontend colours.
package com.jetbrains.rdclient.highlighting

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes

interface FrontendHighlighterAttributeCustomizer {
  fun getTextAttributes(externalName: String): TextAttributes?

  fun getTextAttributesKey(externalName: String, attributeId: String): TextAttributesKey?
}
