// Stand-in for the host platform's UpdateHighlightersUtil: puts a pass's highlights on a document, replacing those the pass put
// there before in the range. The highlights are kept per document and pass; nothing is painted.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class UpdateHighlightersUtil {
  private static final Map<Document, Map<Integer, List<HighlightInfo>>> HIGHLIGHTS = new WeakHashMap<>();

  private UpdateHighlightersUtil() {
  }

  public static synchronized void setHighlightersToEditor(@NotNull Project project, @NotNull Document document, int startOffset, int endOffset,
                                                          @NotNull Collection<? extends HighlightInfo> highlights,
                                                          @Nullable EditorColorsScheme colorsScheme, int group) {
    List<HighlightInfo> kept = new ArrayList<>();
    for (HighlightInfo info : getHighlights(document, group)) {
      if (info.getEndOffset() <= startOffset || info.getStartOffset() >= endOffset) kept.add(info);
    }
    kept.addAll(highlights);
    HIGHLIGHTS.computeIfAbsent(document, d -> new java.util.HashMap<>()).put(group, kept);
  }

  /** The highlights the pass with the given id last put on the document. */
  public static synchronized @NotNull List<HighlightInfo> getHighlights(@NotNull Document document, int group) {
    Map<Integer, List<HighlightInfo>> byGroup = HIGHLIGHTS.get(document);
    List<HighlightInfo> infos = byGroup != null ? byGroup.get(group) : null;
    return infos != null ? new ArrayList<>(infos) : new ArrayList<>();
  }

  /** Every highlight any pass put on the document. */
  public static synchronized @NotNull List<HighlightInfo> getAllHighlights(@NotNull Document document) {
    List<HighlightInfo> result = new ArrayList<>();
    Map<Integer, List<HighlightInfo>> byGroup = HIGHLIGHTS.get(document);
    if (byGroup != null) byGroup.values().forEach(result::addAll);
    return result;
  }
}
