// Stand-in for the host platform's CaretEvent: a caret move in an editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public class CaretEvent {
  private final Editor myEditor;

  public CaretEvent(@NotNull Editor editor) {
    myEditor = editor;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }
}
