// Stand-in for the host platform's FontPreferencesImpl: font families registered with their sizes, in order.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.editor.colors.FontPreferences;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FontPreferencesImpl implements FontPreferences {
  private final Map<String, Integer> mySizes = new LinkedHashMap<>();
  private final List<String> myEffectiveFamilies = new ArrayList<>();

  public void register(@NotNull String fontFamily, int size) {
    mySizes.put(fontFamily, size);
  }

  @Override
  public @NotNull List<String> getRealFontFamilies() {
    return new ArrayList<>(mySizes.keySet());
  }

  @Override
  public @NotNull List<String> getEffectiveFontFamilies() {
    return myEffectiveFamilies.isEmpty() ? getRealFontFamilies() : new ArrayList<>(myEffectiveFamilies);
  }

  public void setEffectiveFontFamilies(@NotNull List<String> fontFamilies) {
    myEffectiveFamilies.clear();
    myEffectiveFamilies.addAll(fontFamilies);
  }

  @Override
  public int getSize(@NotNull String fontFamily) {
    Integer size = mySizes.get(fontFamily);
    // An unregistered family gives 0 here, while the platform preferences fall back to their
    // default font size.
    return size == null ? 0 : size;
  }
}
