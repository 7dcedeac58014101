// Stand-in for the host platform's FocusChangeListener: hears an editor gain or lose the focus.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface FocusChangeListener {
  void focusGained(@NotNull Editor editor);

  default void focusLost(@NotNull Editor editor) {
  }
}
