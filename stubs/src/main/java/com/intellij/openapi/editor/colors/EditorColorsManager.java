// Stand-in for the host platform's EditorColorsManager: the editor colour scheme in use.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

public class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();

  public static @NotNull EditorColorsManager getInstance() {
    return INSTANCE;
  }

  /** No editor is shown without a running IDE, so the default light scheme is in use. */
  public boolean isDarkEditor() {
    return false;
  }

  public static final com.intellij.util.messages.Topic<EditorColorsListener> TOPIC =
    new com.intellij.util.messages.Topic<>("EditorColorsListener", EditorColorsListener.class);

  private final java.util.Map<String, EditorColorsScheme> mySchemes = new java.util.concurrent.ConcurrentHashMap<>();

  /** The scheme of that name; the "Default" scheme always exists (with nothing set in it), others once added. */
  public @org.jetbrains.annotations.Nullable EditorColorsScheme getScheme(@NotNull String schemeName) {
    if ("Default".equals(schemeName)) {
      return mySchemes.computeIfAbsent(schemeName, com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl::new);
    }
    return mySchemes.get(schemeName);
  }

  public void addColorsScheme(@NotNull EditorColorsScheme scheme) {
    mySchemes.put(scheme.getName(), scheme);
  }

  /** The scheme in use: the default one. */
  public @NotNull EditorColorsScheme getGlobalScheme() {
    return getScheme("Default");
  }
}
