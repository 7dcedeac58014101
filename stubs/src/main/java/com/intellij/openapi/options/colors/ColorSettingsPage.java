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

  default @NotNull String getDisplayName() {
    return "";
  }

  default @Nullable javax.swing.Icon getIcon() {
    return null;
  }

  default ColorDescriptor @NotNull [] getColorDescriptors() {
    return ColorDescriptor.EMPTY_ARRAY;
  }

  default @Nullable com.intellij.openapi.fileTypes.SyntaxHighlighter getHighlighter() {
    return null;
  }

  /** The preview text, its parts marked with the tags of the tag map. */
  default @NotNull String getDemoText() {
    return "";
  }
}
