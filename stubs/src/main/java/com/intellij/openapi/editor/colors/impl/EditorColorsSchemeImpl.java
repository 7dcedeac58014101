// Stand-in for the host platform's EditorColorsSchemeImpl: keeps the colours, attributes and fonts set on it; unset keys fall back along their fallback keys.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.FontPreferences;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class EditorColorsSchemeImpl implements EditorColorsScheme {
  private String myName;
  private Map<TextAttributesKey, TextAttributes> myAttributes = new HashMap<>();
  private Map<ColorKey, Color> myColors = new HashMap<>();
  private FontPreferences myFontPreferences = new FontPreferencesImpl();
  private FontPreferences myConsoleFontPreferences = new FontPreferencesImpl();
  private float myLineSpacing = 1.0f;
  private float myConsoleLineSpacing = 1.0f;

  public EditorColorsSchemeImpl(@NotNull String name) {
    myName = name;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public void setName(@NotNull String name) {
    myName = name;
  }

  /** The attributes set for the key or, else, for the nearest fallback key; empty attributes when none is set. */
  @Override
  public TextAttributes getAttributes(TextAttributesKey key) {
    for (TextAttributesKey each = key; each != null; each = each.getFallbackAttributeKey()) {
      TextAttributes attributes = myAttributes.get(each);
      if (attributes != null) return attributes;
    }
    // No parent scheme is consulted when the fallback chain is unset. The platform scheme asks its
    // parent scheme before giving up.
    return new TextAttributes();
  }

  @Override
  public void setAttributes(@NotNull TextAttributesKey key, TextAttributes attributes) {
    myAttributes.put(key, attributes);
  }

  @Override
  public @Nullable Color getColor(ColorKey key) {
    // Only a colour set directly on this scheme is found. An unset key gives null here, while the
    // platform scheme falls back to the key's fallback key and its parent scheme.
    return myColors.get(key);
  }

  @Override
  public void setColor(ColorKey key, @Nullable Color color) {
    myColors.put(key, color);
  }

  @Override
  public @NotNull FontPreferences getFontPreferences() {
    return myFontPreferences;
  }

  @Override
  public void setFontPreferences(@NotNull FontPreferences preferences) {
    myFontPreferences = preferences;
  }

  @Override
  public @NotNull FontPreferences getConsoleFontPreferences() {
    return myConsoleFontPreferences;
  }

  @Override
  public void setConsoleFontPreferences(@NotNull FontPreferences preferences) {
    myConsoleFontPreferences = preferences;
  }

  @Override
  public float getLineSpacing() {
    return myLineSpacing;
  }

  @Override
  public void setLineSpacing(float lineSpacing) {
    myLineSpacing = lineSpacing;
  }

  @Override
  public float getConsoleLineSpacing() {
    return myConsoleLineSpacing;
  }

  @Override
  public void setConsoleLineSpacing(float lineSpacing) {
    myConsoleLineSpacing = lineSpacing;
  }

  @Override
  public Object clone() {
    EditorColorsSchemeImpl copy = new EditorColorsSchemeImpl(myName);
    copy.myAttributes = new HashMap<>(myAttributes);
    copy.myColors = new HashMap<>(myColors);
    copy.myFontPreferences = myFontPreferences;
    copy.myConsoleFontPreferences = myConsoleFontPreferences;
    copy.myLineSpacing = myLineSpacing;
    copy.myConsoleLineSpacing = myConsoleLineSpacing;
    return copy;
  }
}
