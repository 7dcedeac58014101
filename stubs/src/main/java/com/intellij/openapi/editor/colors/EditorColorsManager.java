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
}
