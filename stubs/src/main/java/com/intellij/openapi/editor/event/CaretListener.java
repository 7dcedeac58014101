// Stand-in for the host platform's CaretListener: hears the caret moves of the editors.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

public interface CaretListener {
  default void caretPositionChanged(@NotNull CaretEvent event) {
  }

  default void caretAdded(@NotNull CaretEvent event) {
  }

  default void caretRemoved(@NotNull CaretEvent event) {
  }
}
