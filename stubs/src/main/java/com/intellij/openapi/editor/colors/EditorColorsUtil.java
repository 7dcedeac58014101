// Stand-in for the host platform's EditorColorsUtil: the colour scheme editors use.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

public final class EditorColorsUtil {
  private EditorColorsUtil() {
  }

  public static @NotNull EditorColorsScheme getGlobalOrDefaultColorScheme() {
    return EditorColorsManager.getInstance().getGlobalScheme();
  }
}
