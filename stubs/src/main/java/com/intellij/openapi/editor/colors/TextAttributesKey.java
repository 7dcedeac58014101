// Stand-in for the host platform's TextAttributesKey: the name of an editor colour setting and the one it falls back to.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey implements Comparable<TextAttributesKey> {
  private static final Map<String, TextAttributesKey> KEYS = new ConcurrentHashMap<>();

  private final String externalName;
  private final TextAttributesKey fallbackAttributeKey;

  private TextAttributesKey(@NotNull String externalName, @Nullable TextAttributesKey fallbackAttributeKey) {
    this.externalName = externalName;
    this.fallbackAttributeKey = fallbackAttributeKey;
  }

  /** One key per name: a second call with the same name returns the first key. */
  public static @NotNull TextAttributesKey createTextAttributesKey(@NotNull String externalName) {
    return KEYS.computeIfAbsent(externalName, name -> new TextAttributesKey(name, null));
  }

  public static @NotNull TextAttributesKey createTextAttributesKey(@NotNull String externalName,
                                                                   @Nullable TextAttributesKey fallbackAttributeKey) {
    return KEYS.computeIfAbsent(externalName, name -> new TextAttributesKey(name, fallbackAttributeKey));
  }

  public @NotNull String getExternalName() {
    return externalName;
  }

  public @Nullable TextAttributesKey getFallbackAttributeKey() {
    return fallbackAttributeKey;
  }

  @Override
  public int compareTo(@NotNull TextAttributesKey o) {
    return externalName.compareTo(o.externalName);
  }

  @Override
  public String toString() {
    return externalName;
  }

  public static final TextAttributesKey[] EMPTY_ARRAY = new TextAttributesKey[0];
}
