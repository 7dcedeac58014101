// Stand-in for the host platform's SelectionEvent: the selection of an editor changed from one range to another.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectionEvent {
  private final Editor myEditor;
  private final TextRange myOldRange;
  private final TextRange myNewRange;

  public SelectionEvent(@NotNull Editor editor, @Nullable TextRange oldRange, @Nullable TextRange newRange) {
    myEditor = editor;
    myOldRange = oldRange;
    myNewRange = newRange;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }

  public @Nullable TextRange getOldRange() {
    return myOldRange;
  }

  public @Nullable TextRange getNewRange() {
    return myNewRange;
  }
}
