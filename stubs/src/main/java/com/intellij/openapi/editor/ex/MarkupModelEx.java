// Stand-in for the host platform's MarkupModelEx: the highlighters of an editor (none here).
package com.intellij.openapi.editor.ex;

import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public interface MarkupModelEx extends com.intellij.openapi.editor.markup.MarkupModel {
  default boolean processRangeHighlightersOverlappingWith(int start, int end, @NotNull Processor<? super RangeHighlighterEx> processor) {
    return true;
  }
}
