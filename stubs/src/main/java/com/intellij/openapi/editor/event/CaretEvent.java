// Stand-in for the host platform's CaretEvent: a caret move in an editor.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public class CaretEvent {
  private final Editor myEditor;

  public CaretEvent(@NotNull Editor editor) {
    this(editor, null);
  }

  private final com.intellij.openapi.editor.Caret myCaret;

  public CaretEvent(@NotNull Editor editor, @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Caret caret) {
    myEditor = editor;
    myCaret = caret;
  }

  /** The caret that moved; the editor's current caret when none was named. */
  public @NotNull com.intellij.openapi.editor.Caret getCaret() {
    return myCaret != null ? myCaret : myEditor.getCaretModel().getCurrentCaret();
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }
}
