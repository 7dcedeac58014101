// Stand-in for the host platform's EditorColorsScheme: a named set of editor colours, text attributes and fonts.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

/**
 * Declares only part of the platform interface, which also gives default colours, the editor font
 * name and size, and more.
 */
public interface EditorColorsScheme extends Cloneable {
  @NotNull String getName();

  void setName(@NotNull String name);

  TextAttributes getAttributes(TextAttributesKey key);

  void setAttributes(@NotNull TextAttributesKey key, TextAttributes attributes);

  @Nullable Color getColor(ColorKey key);

  void setColor(ColorKey key, @Nullable Color color);

  @NotNull FontPreferences getFontPreferences();

  void setFontPreferences(@NotNull FontPreferences preferences);

  @NotNull FontPreferences getConsoleFontPreferences();

  void setConsoleFontPreferences(@NotNull FontPreferences preferences);

  float getLineSpacing();

  void setLineSpacing(float lineSpacing);

  float getConsoleLineSpacing();

  void setConsoleLineSpacing(float lineSpacing);

  Object clone();
}
