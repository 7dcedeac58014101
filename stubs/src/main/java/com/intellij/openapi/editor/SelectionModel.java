// Stand-in for the host platform's SelectionModel: the selected text range of an editor.
package com.intellij.openapi.editor;

public interface SelectionModel {
  boolean hasSelection();

  int getSelectionStart();

  int getSelectionEnd();

  /** The selected text; none unless a selection model says otherwise. */
  default String getSelectedText() {
    return null;
  }

  /** Selects the range; the plain model keeps no selection. */
  default void setSelection(int startOffset, int endOffset) {
  }
}
