// Stand-in for the CMake language engine's CMakeVarReferenceLexer: splits the text of one literal into plain text and
// variable references (${NAME}, $ENV{NAME}, $CACHE{NAME}, @NAME@).
package com.jetbrains.cmake.psi;

import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

public class CMakeVarReferenceLexer extends Lexer {
  public static final IElementType VAR_REFERENCE_START = new CMakeElementType("VAR_REFERENCE_START");
  public static final IElementType VAR_REFERENCE_END = new CMakeElementType("VAR_REFERENCE_END");
  public static final IElementType VAR_REFERENCE_NAME = new CMakeElementType("VAR_REFERENCE_NAME");

  private CharSequence myBuffer = "";
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private IElementType myTokenType;
  /** The closers expected by the references open at the current position, innermost first: '}' or '@'. */
  private final Deque<Character> myOpen = new ArrayDeque<>();

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myOpen.clear();
    myTokenEnd = startOffset;
    advance();
  }

  @Override
  public int getState() {
    return myOpen.size();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return myTokenType;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  public @NotNull String getTokenText() {
    return myBuffer.subSequence(myTokenStart, myTokenEnd).toString();
  }

  @Override
  public @NotNull CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public int getBufferEnd() {
    return myEnd;
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '/' || c == '+' || c == '-';
  }

  /** The length of a reference opener at [offset], 0 if there is none. */
  private int openerLength(int offset) {
    char c = myBuffer.charAt(offset);
    if (c == '$') {
      for (String prefix : new String[]{"${", "$ENV{", "$CACHE{"}) {
        if (offset + prefix.length() <= myEnd && myBuffer.subSequence(offset, offset + prefix.length()).toString().equals(prefix)) {
          return prefix.length();
        }
      }
    }
    if (c == '@' && (myOpen.isEmpty() || myOpen.peek() != '@') && offset + 1 < myEnd && isNameChar(myBuffer.charAt(offset + 1))) {
      return 1;
    }
    return 0;
  }

  @Override
  public void advance() {
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myEnd) {
      myTokenType = null;
      return;
    }
    int offset = myTokenStart;
    char c = myBuffer.charAt(offset);
    int opener = openerLength(offset);
    if (opener > 0) {
      myOpen.push(c == '@' ? '@' : '}');
      myTokenType = VAR_REFERENCE_START;
      myTokenEnd = offset + opener;
      return;
    }
    if (!myOpen.isEmpty() && c == myOpen.peek()) {
      myOpen.pop();
      myTokenType = VAR_REFERENCE_END;
      myTokenEnd = offset + 1;
      return;
    }
    if (!myOpen.isEmpty()) {
      if (isNameChar(c)) {
        while (offset < myEnd && isNameChar(myBuffer.charAt(offset))) offset++;
        myTokenType = VAR_REFERENCE_NAME;
      }
      else {
        offset++;
        myTokenType = TokenType.BAD_CHARACTER;
      }
      myTokenEnd = offset;
      return;
    }
    while (offset < myEnd && openerLength(offset) == 0) {
      offset += myBuffer.charAt(offset) == '\\' && offset + 1 < myEnd ? 2 : 1;
    }
    myTokenType = CMakeTokenTypes.LITERAL;
    myTokenEnd = offset;
  }
}
