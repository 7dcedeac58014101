// Stand-in for the host platform's SelectionListener: hears selection changes of the editors.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

public interface SelectionListener {
  default void selectionChanged(@NotNull SelectionEvent e) {
  }
}
