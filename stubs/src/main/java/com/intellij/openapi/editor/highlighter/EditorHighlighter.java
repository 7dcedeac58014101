// Stand-in for the host platform's EditorHighlighter: colours an editor's text by its lexer.
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
  /** An iterator over the tokens from the one at the offset; a highlighter that colours nothing has no tokens. */
  default HighlighterIterator createIterator(int startOffset) {
    return new HighlighterIterator() {
      @Override
      public com.intellij.psi.tree.IElementType getTokenType() {
        return null;
      }

      @Override
      public int getStart() {
        return startOffset;
      }

      @Override
      public int getEnd() {
        return startOffset;
      }

      @Override
      public void advance() {
      }

      @Override
      public void retreat() {
      }

      @Override
      public boolean atEnd() {
        return true;
      }
    };
  }
}
