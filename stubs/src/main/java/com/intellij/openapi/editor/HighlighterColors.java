// Stand-in for the host platform's HighlighterColors: the plain-text colour keys.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface HighlighterColors {
  TextAttributesKey TEXT = TextAttributesKey.createTextAttributesKey("TEXT");
  TextAttributesKey BAD_CHARACTER = TextAttributesKey.createTextAttributesKey("BAD_CHARACTER");

  TextAttributesKey NO_HIGHLIGHTING = TextAttributesKey.createTextAttributesKey("NO_HIGHLIGHTING");
}
