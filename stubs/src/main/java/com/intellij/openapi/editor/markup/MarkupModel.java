// Stand-in for the host platform's MarkupModel: the highlighters painted over one document.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MarkupModel {
  @NotNull Document getDocument();

  /** A highlighter over the range; the editor paints it until it is disposed. */
  default @NotNull RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, @Nullable TextAttributes textAttributes,
                                                        @NotNull HighlighterTargetArea targetArea) {
    return new RangeHighlighter(getDocument(), startOffset, endOffset);
  }

  /** A highlighter over the range painted with the attributes of the key; the editor paints it until it is disposed. */
  default @NotNull RangeHighlighter addRangeHighlighter(@Nullable com.intellij.openapi.editor.colors.TextAttributesKey textAttributesKey,
                                                        int startOffset, int endOffset, int layer, @NotNull HighlighterTargetArea targetArea) {
    return new RangeHighlighter(getDocument(), startOffset, endOffset);
  }
}
