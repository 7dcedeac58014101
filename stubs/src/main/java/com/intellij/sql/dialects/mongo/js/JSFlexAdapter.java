// Stand-in for the Mongo JS language engine's lexer adapter: a lexer over the buffer it is given that yields no tokens.
package com.intellij.sql.dialects.mongo.js;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class JSFlexAdapter extends Lexer {
  private final _MongoJSLexer myFlex;
  private CharSequence myBuffer = "";
  private int myEnd;

  public JSFlexAdapter(_MongoJSLexer flex) {
    myFlex = flex;
  }

  public _MongoJSLexer getFlex() {
    return myFlex;
  }

  /**
   * This ignores startOffset and initialState: a platform Lexer begins at startOffset, but this
   * one sits at endOffset with no token.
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
  public IElementType getTokenType() {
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
