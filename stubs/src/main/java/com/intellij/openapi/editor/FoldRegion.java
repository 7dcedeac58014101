// Stand-in for the host platform's FoldRegion: a range of an editor's text that folds into a placeholder.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class FoldRegion {
  private final int myStartOffset;
  private final int myEndOffset;
  private final String myPlaceholderText;
  private volatile boolean myExpanded = true;

  public FoldRegion(int startOffset, int endOffset, @NotNull String placeholderText) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    myPlaceholderText = placeholderText;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  public @NotNull String getPlaceholderText() {
    return myPlaceholderText;
  }

  public boolean isExpanded() {
    return myExpanded;
  }

  public void setExpanded(boolean expanded) {
    myExpanded = expanded;
  }
}
