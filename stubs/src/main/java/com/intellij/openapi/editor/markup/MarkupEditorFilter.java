// Stand-in for the host platform's MarkupEditorFilter: which editors show a highlighter.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface MarkupEditorFilter {
  boolean isAvailableIn(@NotNull Editor editor);
}
