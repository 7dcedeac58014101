// Stand-in for the C/C++ language engine's OCLightLexer, the preprocessor-level lexer: keeps its settings and the buffer; yields no tokens.
package com.jetbrains.cidr.lang.light.lexer;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.cidr.cpp.lexer.CidrLexerSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCLightLexer extends Lexer {
  private final CidrLexerSettings mySettings;
  private CharSequence myBuffer = "";
  private int myEnd;
  private int myState;

  public OCLightLexer(@NotNull CidrLexerSettings settings) {
    mySettings = settings;
  }

  public @NotNull CidrLexerSettings getSettings() {
    return mySettings;
  }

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
    // The start offset is never stored and the token sits at the end offset, so a caller sees end
    // of input at once; a platform Lexer begins at startOffset.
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
