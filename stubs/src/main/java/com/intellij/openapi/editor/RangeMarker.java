// Stand-in for the host platform's RangeMarker: a range of a document; with no editing here it keeps the offsets it was made with.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class RangeMarker {
  private final Document myDocument;
  private final int myStartOffset;
  private final int myEndOffset;

  public RangeMarker(@NotNull Document document, int startOffset, int endOffset) {
    myDocument = document;
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public @NotNull Document getDocument() {
    return myDocument;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  public boolean isValid() {
    return !myDisposed && myEndOffset <= myDocument.getTextLength();
  }

  private boolean myGreedyToLeft;
  private boolean myGreedyToRight;
  private boolean myDisposed;

  /** Whether text inserted right before the range becomes part of it. */
  public boolean isGreedyToLeft() {
    return myGreedyToLeft;
  }

  public void setGreedyToLeft(boolean greedy) {
    myGreedyToLeft = greedy;
  }

  /** Whether text inserted right after the range becomes part of it. */
  public boolean isGreedyToRight() {
    return myGreedyToRight;
  }

  public void setGreedyToRight(boolean greedy) {
    myGreedyToRight = greedy;
  }

  /** The marker is invalid from now on. */
  public void dispose() {
    myDisposed = true;
  }

  public boolean isDisposed() {
    return myDisposed;
  }
}
