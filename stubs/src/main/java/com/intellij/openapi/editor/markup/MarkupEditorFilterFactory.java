// Stand-in for the host platform's MarkupEditorFilterFactory: the common editor filters of highlighters.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.EditorKind;
import org.jetbrains.annotations.NotNull;

public final class MarkupEditorFilterFactory {
  private MarkupEditorFilterFactory() {
  }

  /** Shows the highlighter in every editor but diff editors. */
  public static @NotNull MarkupEditorFilter createIsNotDiffFilter() {
    return editor -> editor.getEditorKind() != EditorKind.DIFF;
  }
}
