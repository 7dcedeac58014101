// Stand-in for the host platform's TextRangeUtil: helpers over text ranges.
package com.intellij.util.text;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class TextRangeUtil {
  private TextRangeUtil() {
  }

  /** The smallest range that holds all the given ones; the empty range when none is given. */
  public static @NotNull TextRange getEnclosingTextRange(@NotNull List<? extends TextRange> ranges) {
    if (ranges.isEmpty()) return TextRange.EMPTY_RANGE;
    int start = Integer.MAX_VALUE;
    int end = Integer.MIN_VALUE;
    for (TextRange range : ranges) {
      start = Math.min(start, range.getStartOffset());
      end = Math.max(end, range.getEndOffset());
    }
    return new TextRange(start, end);
  }
}
