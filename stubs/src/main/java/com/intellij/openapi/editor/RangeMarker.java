// Stand-in for the host platform's RangeMarker: a range of a document; it keeps its offsets, which an editable document moves with its edits.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class RangeMarker implements com.intellij.openapi.util.Segment {
  private final Document myDocument;
  private int myStartOffset;
  private int myEndOffset;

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

  /** Called by an editable document: text of the given length was inserted at the offset. */
  public void textInserted(int offset, int length) {
    boolean empty = myStartOffset == myEndOffset;
    if (offset < myStartOffset || offset == myStartOffset && !myGreedyToLeft && !(empty && myGreedyToRight)) {
      myStartOffset += length;
      myEndOffset += length;
    }
    else if (offset < myEndOffset || offset == myEndOffset && (myGreedyToRight || offset == myStartOffset)) {
      myEndOffset += length;
    }
  }

  /** Called by an editable document: the text between the offsets was deleted. */
  public void textDeleted(int startOffset, int endOffset) {
    myStartOffset = shiftedByDeletion(myStartOffset, startOffset, endOffset);
    myEndOffset = shiftedByDeletion(myEndOffset, startOffset, endOffset);
  }

  private static int shiftedByDeletion(int offset, int startOffset, int endOffset) {
    if (offset >= endOffset) return offset - (endOffset - startOffset);
    return Math.min(offset, startOffset);
  }
}
