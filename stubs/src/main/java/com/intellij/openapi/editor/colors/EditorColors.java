// Stand-in for the host platform's EditorColors: the keys of the editor's own colors.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
  ColorKey LINE_NUMBERS_COLOR = ColorKey.createColorKey("LINE_NUMBERS_COLOR");
}
