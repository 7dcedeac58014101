// Stand-in for the product's hexdump lexer (a language engine): it yields no tokens for the text it is given.
package com.jetbrains.cidr.execution.debugger.memory.hexdump.lang;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HexdumpLexer extends Lexer {
  private CharSequence myBuffer = "";
  private int myEnd;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // The start offset and initial state are ignored here, since no token is ever produced; a real
    // lexer begins scanning from them.
    myBuffer = buffer;
    myEnd = endOffset;
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return null;
  }

  @Override
  public int getTokenStart() {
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
