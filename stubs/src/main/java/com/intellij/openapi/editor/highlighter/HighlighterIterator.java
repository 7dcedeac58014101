// Stand-in for the host platform's HighlighterIterator: walks the tokens of an editor's highlighter.
package com.intellij.openapi.editor.highlighter;

import com.intellij.psi.tree.IElementType;

public interface HighlighterIterator {
  IElementType getTokenType();

  int getStart();

  int getEnd();

  void advance();

  void retreat();

  boolean atEnd();

  /** The document whose tokens are walked; none unless the iterator knows it. */
  default com.intellij.openapi.editor.Document getDocument() {
    return null;
  }
}
