// Stand-in for the host platform's FontPreferences: the editor font families and their sizes.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface FontPreferences {
  @NotNull List<String> getEffectiveFontFamilies();

  @NotNull List<String> getRealFontFamilies();

  int getSize(@NotNull String fontFamily);
}
