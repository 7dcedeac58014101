// Stand-in for the host platform's HighlightManagerImpl: keeps the highlights of each editor with the flags that hide them.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class HighlightManagerImpl extends HighlightManager {
  private final Map<Editor, Map<RangeHighlighter, Integer>> myHighlights = new WeakHashMap<>();

  private synchronized void add(@NotNull Editor editor, int startOffset, int endOffset, int flags,
                                @Nullable Collection<? super RangeHighlighter> outHighlighters) {
    RangeHighlighter highlighter = new RangeHighlighter(editor.getDocument(), startOffset, endOffset);
    myHighlights.computeIfAbsent(editor, e -> new LinkedHashMap<>()).put(highlighter, flags);
    if (outHighlighters != null) outHighlighters.add(highlighter);
  }

  @Override
  public void addRangeHighlight(@NotNull Editor editor, int startOffset, int endOffset, @NotNull TextAttributesKey attributesKey,
                                boolean hideByTextChange, @Nullable Collection<? super RangeHighlighter> outHighlighters) {
    // The attributes key is ignored, so this stub only records the range and its flags, unlike the
    // platform, which paints the range in the editor with those attributes.
    add(editor, startOffset, endOffset, hideByTextChange ? HIDE_BY_TEXT_CHANGE : 0, outHighlighters);
  }

  @Override
  public void addOccurrenceHighlight(@NotNull Editor editor, int startOffset, int endOffset, @Nullable TextAttributes attributes, int flags,
                                     @Nullable Collection<? super RangeHighlighter> outHighlighters, @Nullable Color scrollMarkColor) {
    // The attributes and scroll mark colour are ignored here, unlike the platform, which paints
    // the range with the attributes and marks it on the scroll bar in that colour.
    add(editor, startOffset, endOffset, flags, outHighlighters);
  }

  /** Removes the highlights of the editor that any of the {@code mask} flags hides. */
  public synchronized boolean hideHighlights(@NotNull Editor editor, int mask) {
    Map<RangeHighlighter, Integer> highlights = myHighlights.get(editor);
    if (highlights == null) return false;
    return highlights.entrySet().removeIf(entry -> {
      if ((entry.getValue() & mask) == 0) return false;
      entry.getKey().dispose();
      return true;
    });
  }

  /** The highlights this manager added to the editor and still keeps. */
  public synchronized RangeHighlighter @NotNull [] getHighlighters(@NotNull Editor editor) {
    Map<RangeHighlighter, Integer> highlights = myHighlights.get(editor);
    return highlights == null ? new RangeHighlighter[0] : highlights.keySet().toArray(new RangeHighlighter[0]);
  }

  /** Removes one highlight of the editor; false when the manager did not keep it. */
  public synchronized boolean removeSegmentHighlighter(@NotNull Editor editor, @NotNull RangeHighlighter highlighter) {
    Map<RangeHighlighter, Integer> highlights = myHighlights.get(editor);
    if (highlights == null || highlights.remove(highlighter) == null) return false;
    highlighter.dispose();
    return true;
  }
}
