package com.jetbrains.cmake.psi;

import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits a CMake file into the tokens of its command invocations: command names (ID) outside
 * parentheses; inside them parentheses, quoted arguments (QUOTE, text, QUOTE), bracket arguments
 * ([=[, text, ]=]) and unquoted arguments; comments (# to the line end, #[[...]]) and whitespace.
 * The text of quoted and unquoted arguments is split further at variable references: ${, $ENV{,
 * $CACHE{ or @ open one (VARIABLE_REFERENCE_START), } or @ closes it (VARIABLE_REFERENCE_END), and
 * the rest is LITERAL.
 */
public class CMakeLexer extends Lexer {
  private CharSequence myBuffer = "";
  private int myEnd;
  private final List<IElementType> myTypes = new ArrayList<>();
  /** Token i spans myStarts[i] to myStarts[i + 1]; the last entry is the end of the text. */
  private final List<Integer> myStarts = new ArrayList<>();
  private int myIndex;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myBuffer = buffer;
    myEnd = endOffset;
    myTypes.clear();
    myStarts.clear();
    myIndex = 0;
    int depth = 0;
    int offset = startOffset;
    while (offset < endOffset) {
      char c = buffer.charAt(offset);
      int next = offset + 1;
      if (Character.isWhitespace(c)) {
        while (next < endOffset && Character.isWhitespace(buffer.charAt(next))) next++;
        add(TokenType.WHITE_SPACE, offset);
      }
      else if (c == '#') {
        int bracket = bracketOpenLength(offset + 1);
        if (bracket > 0) {
          next = bracketEnd(offset + 1 + bracket, bracket);
          next = next < 0 ? endOffset : next + bracket;
        }
        else {
          while (next < endOffset && buffer.charAt(next) != '\n') next++;
        }
        add(CMakeTokenTypes.COMMENT, offset);
      }
      else if (c == '(') {
        depth++;
        add(CMakeTokenTypes.LPAR, offset);
      }
      else if (c == ')') {
        depth = Math.max(0, depth - 1);
        add(CMakeTokenTypes.RPAR, offset);
      }
      else if (depth == 0) {
        if (Character.isLetter(c) || c == '_') {
          while (next < endOffset && (Character.isLetterOrDigit(buffer.charAt(next)) || buffer.charAt(next) == '_')) next++;
          add(CMakeTokenTypes.ID, offset);
        }
        else {
          add(TokenType.BAD_CHARACTER, offset);
        }
      }
      else if (c == '"') {
        add(CMakeTokenTypes.QUOTE, offset);
        while (next < endOffset && buffer.charAt(next) != '"') next += buffer.charAt(next) == '\\' ? 2 : 1;
        next = Math.min(next, endOffset);
        addLiteral(offset + 1, next);
        if (next < endOffset) add(CMakeTokenTypes.QUOTE, next++);
      }
      else if (bracketOpenLength(offset) > 0) {
        int bracket = bracketOpenLength(offset);
        add(CMakeTokenTypes.BRACKET_ARG_START, offset);
        int close = bracketEnd(offset + bracket, bracket);
        if (close != offset + bracket && offset + bracket < endOffset) add(CMakeTokenTypes.LITERAL, offset + bracket);
        if (close >= 0) add(CMakeTokenTypes.BRACKET_ARG_END, close);
        next = close < 0 ? endOffset : close + bracket;
      }
      else {
        next = offset;
        while (next < endOffset && !Character.isWhitespace(buffer.charAt(next)) && "()#\"".indexOf(buffer.charAt(next)) < 0) {
          next += buffer.charAt(next) == '\\' ? 2 : 1;
        }
        next = Math.min(next, endOffset);
        addLiteral(offset, next);
      }
      offset = next;
    }
    myStarts.add(endOffset);
  }

  private void add(@NotNull IElementType type, int start) {
    myTypes.add(type);
    myStarts.add(start);
  }

  /** Adds the text of a quoted or unquoted argument, split at its variable references. */
  private void addLiteral(int start, int end) {
    if (start >= end) return;
    CMakeVarReferenceLexer references = new CMakeVarReferenceLexer();
    references.start(myBuffer, start, end, 0);
    for (IElementType type = references.getTokenType(); type != null; references.advance(), type = references.getTokenType()) {
      if (type == CMakeVarReferenceLexer.VAR_REFERENCE_START) add(CMakeTokenTypes.VARIABLE_REFERENCE_START, references.getTokenStart());
      else if (type == CMakeVarReferenceLexer.VAR_REFERENCE_END) add(CMakeTokenTypes.VARIABLE_REFERENCE_END, references.getTokenStart());
      else if (type == TokenType.BAD_CHARACTER) add(TokenType.BAD_CHARACTER, references.getTokenStart());
      else add(CMakeTokenTypes.LITERAL, references.getTokenStart());
    }
  }

  /** The length of the bracket opener ([[, [=[, [==[...) at the offset, 0 when there is none. */
  private int bracketOpenLength(int offset) {
    if (offset >= myEnd || myBuffer.charAt(offset) != '[') return 0;
    int next = offset + 1;
    while (next < myEnd && myBuffer.charAt(next) == '=') next++;
    return next < myEnd && myBuffer.charAt(next) == '[' ? next - offset + 1 : 0;
  }

  /** The offset of the bracket closer matching an opener of the length, searched from the offset; -1 when the text ends first. */
  private int bracketEnd(int offset, int length) {
    String closer = "]" + "=".repeat(length - 2) + "]";
    int found = myBuffer.subSequence(offset, myEnd).toString().indexOf(closer);
    return found < 0 ? -1 : offset + found;
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return myIndex < myTypes.size() ? myTypes.get(myIndex) : null;
  }

  @Override
  public int getTokenStart() {
    return myStarts.get(Math.min(myIndex, myTypes.size()));
  }

  @Override
  public int getTokenEnd() {
    return myStarts.get(Math.min(myIndex + 1, myTypes.size()));
  }

  @Override
  public void advance() {
    if (myIndex < myTypes.size()) myIndex++;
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
