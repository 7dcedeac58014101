// Stand-in for the host platform's FileTemplateHighlighter: the syntax highlighter of file template text, which tells ${...} variables from plain text.
package com.intellij.ide.fileTemplates.impl;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class FileTemplateHighlighter extends SyntaxHighlighterBase {
  public static final IElementType TEXT = new IElementType("TEXT");
  public static final IElementType VARIABLE = new IElementType("VARIABLE");

  @Override
  public @NotNull Lexer getHighlightingLexer() {
    // This lexer knows only ${...} variables. The platform's template lexer also splits out
    // Velocity directives.
    return new Lexer() {
      private CharSequence myBuffer = "";
      private int myStart;
      private int myEnd;
      private int myBufferEnd;

      @Override
      public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
        myBuffer = buffer;
        myBufferEnd = endOffset;
        myEnd = startOffset;
        advance();
      }

      @Override
      public int getState() {
        return 0;
      }

      @Override
      public IElementType getTokenType() {
        if (myStart >= myBufferEnd) return null;
        return myBuffer.toString().startsWith("${", myStart) ? VARIABLE : TEXT;
      }

      @Override
      public int getTokenStart() {
        return myStart;
      }

      @Override
      public int getTokenEnd() {
        return myEnd;
      }

      @Override
      public void advance() {
        myStart = myEnd;
        String text = myBuffer.subSequence(0, myBufferEnd).toString();
        int close = text.indexOf('}', myStart);
        if (text.startsWith("${", myStart) && close >= 0) {
          myEnd = close + 1;
        }
        else {
          int next = text.indexOf("${", myStart + 1);
          myEnd = next < 0 ? myBufferEnd : next;
        }
      }

      @Override
      public @NotNull CharSequence getBufferSequence() {
        return myBuffer;
      }

      @Override
      public int getBufferEnd() {
        return myBufferEnd;
      }
    };
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
    // No token gets colors in this stub; the platform's highlighter colors template variables.
    return EMPTY;
  }
}
