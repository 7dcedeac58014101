// Stand-in for the host platform's console Filter: finds the ranges of a console line to highlight or link.
package com.intellij.execution.filters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface Filter {
  @Nullable Result applyFilter(@NotNull String line, int entireLength);

  class ResultItem {
    private final int highlightStartOffset;
    private final int highlightEndOffset;
    private final HyperlinkInfo hyperlinkInfo;

    public ResultItem(int highlightStartOffset, int highlightEndOffset, @Nullable HyperlinkInfo hyperlinkInfo) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
      this.hyperlinkInfo = hyperlinkInfo;
    }

    public int getHighlightStartOffset() {
      return highlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return highlightEndOffset;
    }

    public @Nullable HyperlinkInfo getHyperlinkInfo() {
      return hyperlinkInfo;
    }
  }

  class Result extends ResultItem {
    private final List<ResultItem> resultItems;

    public Result(int highlightStartOffset, int highlightEndOffset, @Nullable HyperlinkInfo hyperlinkInfo) {
      super(highlightStartOffset, highlightEndOffset, hyperlinkInfo);
      resultItems = List.of(this);
    }

    /**
     * The platform keeps highlight attributes on each ResultItem; in this stub only a Result has
     * them, so items given in a list carry none.
     */
    private com.intellij.openapi.editor.markup.TextAttributes highlightAttributes;

    public Result(int highlightStartOffset, int highlightEndOffset, @Nullable HyperlinkInfo hyperlinkInfo,
                  @Nullable com.intellij.openapi.editor.markup.TextAttributes highlightAttributes) {
      this(highlightStartOffset, highlightEndOffset, hyperlinkInfo);
      this.highlightAttributes = highlightAttributes;
    }

    public @Nullable com.intellij.openapi.editor.markup.TextAttributes getHighlightAttributes() {
      return highlightAttributes;
    }

    public Result(@NotNull List<ResultItem> resultItems) {
      super(resultItems.isEmpty() ? 0 : resultItems.get(0).getHighlightStartOffset(),
            resultItems.isEmpty() ? 0 : resultItems.get(0).getHighlightEndOffset(),
            resultItems.isEmpty() ? null : resultItems.get(0).getHyperlinkInfo());
      this.resultItems = List.copyOf(resultItems);
    }

    public @NotNull List<ResultItem> getResultItems() {
      return resultItems;
    }
  }

  Filter[] EMPTY_ARRAY = new Filter[0];
}
