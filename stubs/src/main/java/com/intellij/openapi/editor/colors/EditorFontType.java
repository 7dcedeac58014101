// Stand-in for the host platform's EditorFontType: the styles of the editor font.
package com.intellij.openapi.editor.colors;

public enum EditorFontType {
  PLAIN, BOLD, ITALIC, BOLD_ITALIC
}
