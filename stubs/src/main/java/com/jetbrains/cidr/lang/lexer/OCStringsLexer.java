// Stand-in for the C/C++ language engine's lexer of ".strings" files: it keeps the buffer and yields no tokens.
package com.jetbrains.cidr.lang.lexer;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCStringsLexer extends Lexer {
  private CharSequence myBuffer = "";
  private int myEnd;
  private int myState;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myState = initialState;
  }

  @Override
  public int getState() {
    return myState;
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return null;
  }

  @Override
  public int getTokenStart() {
    // The start offset is dropped and the token sits at the end offset, whereas a platform Lexer
    // begins at startOffset.
    return myEnd;
  }

  @Override
  public int getTokenEnd() {
    return myEnd;
  }

  @Override
  public void advance() {
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }
}
