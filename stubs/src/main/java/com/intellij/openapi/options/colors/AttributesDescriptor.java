// Stand-in for the host platform's AttributesDescriptor: a colour setting's shown name and its key.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;

public final class AttributesDescriptor {
  private final String displayName;
  private final TextAttributesKey key;

  public AttributesDescriptor(@NotNull String displayName, @NotNull TextAttributesKey key) {
    this.displayName = displayName;
    this.key = key;
  }

  public @NotNull String getDisplayName() {
    return displayName;
  }

  public @NotNull TextAttributesKey getKey() {
    return key;
  }
}
