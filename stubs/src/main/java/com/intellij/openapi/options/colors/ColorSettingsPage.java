// Stand-in for the host platform's ColorSettingsPage: a page of the colour settings listing the keys it lets users set.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public interface ColorSettingsPage {
  AttributesDescriptor @NotNull [] getAttributeDescriptors();

  default @Nullable Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
    return null;
  }
}
