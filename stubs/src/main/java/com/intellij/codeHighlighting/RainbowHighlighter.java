// Stand-in for the host platform's RainbowHighlighter: rainbow (per-name) coloring of identifiers, off unless a scheme turns it on.
package com.intellij.codeHighlighting;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import org.jetbrains.annotations.Nullable;

public final class RainbowHighlighter {
  private RainbowHighlighter() {
  }

  /** No scheme here carries the rainbow setting, so it is off. */
  public static boolean isRainbowEnabledWithInheritance(@Nullable EditorColorsScheme colorsScheme, @Nullable Language language) {
    return false;
  }

  /** The tag map of the rainbow colours; the running IDE adds one tag per rainbow colour, none here. */
  public static @org.jetbrains.annotations.NotNull java.util.Map<String, com.intellij.openapi.editor.colors.TextAttributesKey> createRainbowHLM() {
    return new java.util.HashMap<>();
  }
}
