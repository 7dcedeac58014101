// Stand-in for the C/C++ language engine's OCLexer: the C-family lexer built for lexer settings; it yields no tokens.
package com.intellij.cidr.cpp.lexer;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCLexer extends Lexer {
  private final CidrLexerSettings mySettings;
  private CharSequence myBuffer = "";
  private int myEnd;

  public OCLexer(@NotNull CidrLexerSettings settings) {
    mySettings = settings;
  }

  public @NotNull CidrLexerSettings getSettings() {
    return mySettings;
  }

  /**
   * Ignores startOffset and initialState, unlike the platform's lexer, which starts there in that
   * state.
   */
  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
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
