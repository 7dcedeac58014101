/*
 * Drives quote auto-pairing for MongoJS strings, treating string literal tokens, backquotes and
 * template parts as quoted text.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.codeInsight.editorActions.SimpleTokenSetQuoteHandler
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.psi.tree.TokenSet
import com.intellij.sql.dialects.mongo.js.JSElementTypes.BACKQUOTE
import com.intellij.sql.dialects.mongo.js.JSElementTypes.STRING_LITERALS
import com.intellij.sql.dialects.mongo.js.JSElementTypes.STRING_TEMPLATE_PART

class MongoJSQuoteHandler : SimpleTokenSetQuoteHandler(
  TokenSet.orSet(STRING_LITERALS, TokenSet.create(BACKQUOTE, STRING_TEMPLATE_PART))
) {
  override fun isClosingQuote(iterator: HighlighterIterator, offset: Int): Boolean {
    // For a backquote this peeks at the next token: it closes unless another backquote follows.
    // retreat puts the iterator back so the caller sees it unmoved.
    if (iterator.tokenType == BACKQUOTE && !iterator.atEnd()) {
      iterator.advance()
      // A backquote at the end of the text counts as closing.
      val result = iterator.atEnd() || iterator.tokenType != BACKQUOTE
      iterator.retreat()
      return result
    }
    return super.isClosingQuote(iterator, offset)
  }
}
