// Stand-in for the host platform's HighlighterIteratorWrapper: a token iterator that hands every call to another one.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Passes each call to the wrapped token iterator; a subclass can override only the calls it
 * changes.
 */
public class HighlighterIteratorWrapper implements HighlighterIterator {
  private final HighlighterIterator myIterator;

  public HighlighterIteratorWrapper(@NotNull HighlighterIterator iterator) {
    myIterator = iterator;
  }

  @Override
  public IElementType getTokenType() {
    return myIterator.getTokenType();
  }

  @Override
  public int getStart() {
    return myIterator.getStart();
  }

  @Override
  public int getEnd() {
    return myIterator.getEnd();
  }

  @Override
  public void advance() {
    myIterator.advance();
  }

  @Override
  public void retreat() {
    myIterator.retreat();
  }

  @Override
  public boolean atEnd() {
    return myIterator.atEnd();
  }

  @Override
  public Document getDocument() {
    return myIterator.getDocument();
  }
}
