// Stand-in for the host platform's RangeHighlighter: a range of a document an editor paints.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import org.jetbrains.annotations.NotNull;

public class RangeHighlighter extends RangeMarker {
  public RangeHighlighter(@NotNull Document document, int startOffset, int endOffset) {
    super(document, startOffset, endOffset);
  }
}
