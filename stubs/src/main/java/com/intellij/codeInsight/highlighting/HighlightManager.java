// Stand-in for the host platform's HighlightManager: the temporary highlights of a project's editors (search results, changed values).
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class HighlightManager {
  public static final int HIDE_BY_TEXT_CHANGE = 0x04;

  private static final Map<Project, HighlightManager> INSTANCES = new WeakHashMap<>();

  public static synchronized @NotNull HighlightManager getInstance(@Nullable Project project) {
    return INSTANCES.computeIfAbsent(project, p -> new HighlightManagerImpl());
  }

  /** Highlights the range; it goes with a change of the text when {@code hideByTextChange}. */
  public abstract void addRangeHighlight(@NotNull Editor editor, int startOffset, int endOffset, @NotNull TextAttributesKey attributesKey,
                                         boolean hideByTextChange, @Nullable Collection<? super RangeHighlighter> outHighlighters);

  /** Highlights the range until one of the {@code flags} (HIDE_BY_...) hides it. */
  public abstract void addOccurrenceHighlight(@NotNull Editor editor, int startOffset, int endOffset, @Nullable TextAttributes attributes,
                                              int flags, @Nullable Collection<? super RangeHighlighter> outHighlighters,
                                              @Nullable Color scrollMarkColor);
}
