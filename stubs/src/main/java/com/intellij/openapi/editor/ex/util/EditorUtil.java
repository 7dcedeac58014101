// Stand-in for the host platform's EditorUtil: editor-wide helpers.
package com.intellij.openapi.editor.ex.util;

import org.jetbrains.annotations.NotNull;

import java.awt.Font;

public final class EditorUtil {
  private EditorUtil() {
  }

  /** The font editors show text in. */
  public static @NotNull Font getEditorFont() {
    return new Font(Font.MONOSPACED, Font.PLAIN, 13);
  }
}
