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
    return myEndOffset <= myDocument.getTextLength();
  }
}
