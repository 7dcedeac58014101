// Stand-in for the host platform's RangeHighlighterEx: a range highlighter of an editor's markup.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import org.jetbrains.annotations.NotNull;

public class RangeHighlighterEx extends RangeHighlighter {
  public RangeHighlighterEx(@NotNull Document document, int startOffset, int endOffset) {
    super(document, startOffset, endOffset);
  }
}
