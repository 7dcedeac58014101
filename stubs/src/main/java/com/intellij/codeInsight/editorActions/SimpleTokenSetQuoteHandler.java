// Stand-in for the host platform's SimpleTokenSetQuoteHandler: a quote handler over a set of literal tokens.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.TokenSet;

/**
 * Unlike the platform's SimpleTokenSetQuoteHandler, this one has no hasNonClosedLiteral or
 * isInsideLiteral, which the platform's QuoteHandler also declares.
 */
public class SimpleTokenSetQuoteHandler implements QuoteHandler {
  protected final TokenSet myLiteralTokenSet;

  public SimpleTokenSetQuoteHandler(TokenSet literalTokenSet) {
    myLiteralTokenSet = literalTokenSet;
  }

  @Override
  public boolean isClosingQuote(HighlighterIterator iterator, int offset) {
    if (!myLiteralTokenSet.contains(iterator.getTokenType())) return false;
    int start = iterator.getStart();
    int end = iterator.getEnd();
    return end - start >= 1 && offset == end - 1;
  }

  @Override
  public boolean isOpeningQuote(HighlighterIterator iterator, int offset) {
    return myLiteralTokenSet.contains(iterator.getTokenType()) && offset == iterator.getStart();
  }
}
