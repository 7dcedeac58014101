// Stand-in for the shell script plugin's lexer: splits one shell text into words, quotes (kept inside
// their word), whitespace, operators, redirections, parentheses, backquotes and a few keywords.
package com.intellij.sh.lexer;

import com.intellij.psi.tree.IElementType;
import com.intellij.sh.ShTypes;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Only these eight words become keywords here, while the shell plugin's lexer also has keyword
 * tokens for words such as case, for and until.
 */
public class ShLexer {
  private static final Map<String, IElementType> KEYWORDS = Map.of(
    "if", ShTypes.IF, "then", ShTypes.THEN, "else", ShTypes.ELSE, "elif", ShTypes.ELIF, "fi", ShTypes.FI,
    "while", ShTypes.WHILE, "do", ShTypes.DO, "esac", ShTypes.ESAC);

  private CharSequence myBuffer = "";
  private int myStart;
  private int myEnd;
  private IElementType myType;
  private boolean myInBackquote;
  private boolean myAfterAssignableWord;

  public void start(CharSequence buffer) {
    myBuffer = buffer;
    myStart = 0;
    myEnd = 0;
    myInBackquote = false;
    myAfterAssignableWord = false;
    locate();
  }

  public @Nullable IElementType getTokenType() {
    return myType;
  }

  public int getTokenStart() {
    return myStart;
  }

  public int getTokenEnd() {
    return myEnd;
  }

  public CharSequence getTokenSequence() {
    return myBuffer.subSequence(myStart, myEnd);
  }

  public String getTokenText() {
    return getTokenSequence().toString();
  }

  public void advance() {
    locate();
  }

  /**
   * A # or a $NAME is lexed here as part of a word, and heredoc text after << as ordinary tokens,
   * while the shell plugin's lexer gives comment, variable and heredoc content tokens for them.
   */
  private void locate() {
    myStart = myEnd;
    int length = myBuffer.length();
    if (myStart >= length) {
      myType = null;
      return;
    }
    boolean assignable = myAfterAssignableWord;
    myAfterAssignableWord = false;
    char c = myBuffer.charAt(myStart);
    char next = myStart + 1 < length ? myBuffer.charAt(myStart + 1) : 0;
    int pos = myStart;
    if (c == ' ' || c == '\t' || c == '\r') {
      while (pos < length && (myBuffer.charAt(pos) == ' ' || myBuffer.charAt(pos) == '\t' || myBuffer.charAt(pos) == '\r')) pos++;
      token(pos, ShTokenTypes.WHITESPACE);
    }
    else if (c == '\n') token(pos + 1, ShTypes.LINEFEED);
    else if (c == '&' && next == '&') token(pos + 2, ShTypes.AND_AND);
    else if (c == '|' && next == '|') token(pos + 2, ShTypes.OR_OR);
    else if (c == ';' && next == ';') token(pos + 2, ShTypes.CASE_END);
    else if (c == ';') token(pos + 1, ShTypes.SEMI);
    else if (c == '|') token(pos + 1, ShTypes.PIPE);
    else if (c == '&') token(pos + 1, ShTypes.AMP);
    else if (c == '>' && next == '&') token(pos + 2, ShTypes.REDIRECT_GREATER_AMP);
    else if (c == '>' && next == '>') token(pos + 2, ShTypes.SHIFT_RIGHT);
    else if (c == '<' && next == '<') token(pos + 2, ShTypes.HEREDOC_MARKER_TAG);
    else if (c == '>') token(pos + 1, ShTypes.GT);
    else if (c == '<') token(pos + 1, ShTypes.LT);
    else if (c == '(') token(pos + 1, ShTypes.LEFT_PAREN);
    else if (c == ')') token(pos + 1, ShTypes.RIGHT_PAREN);
    else if (c == '`') {
      token(pos + 1, myInBackquote ? ShTypes.CLOSE_BACKQUOTE : ShTypes.OPEN_BACKQUOTE);
      myInBackquote = !myInBackquote;
    }
    else if (c == '$' && next == '(') token(pos + 1, ShTypes.DOLLAR);
    else if (c == '=' && assignable) token(pos + 1, ShTypes.ASSIGN);
    else if (Character.isDigit(c) && digitsBeforeRedirection(pos)) {
      while (Character.isDigit(myBuffer.charAt(pos))) pos++;
      token(pos, ShTypes.INT);
    }
    else {
      boolean wordStart = myStart == 0 || !isWordChar(myBuffer.charAt(myStart - 1));
      while (pos < length) {
        char ch = myBuffer.charAt(pos);
        if (ch == '\\' && pos + 1 < length) {
          pos += 2;
        }
        else if (ch == '\'' || ch == '"') {
          int close = pos + 1;
          while (close < length && myBuffer.charAt(close) != ch) {
            if (ch == '"' && myBuffer.charAt(close) == '\\') close++;
            close++;
          }
          pos = Math.min(close + 1, length);
        }
        else if (ch == '$' && pos + 1 < length && myBuffer.charAt(pos + 1) == '(') {
          break;
        }
        else if (ch == '=' && wordStart && isIdentifier(myStart, pos)) {
          myAfterAssignableWord = true;
          break;
        }
        else if (isWordChar(ch)) {
          pos++;
        }
        else {
          break;
        }
      }
      IElementType keyword = KEYWORDS.get(myBuffer.subSequence(myStart, pos).toString());
      token(pos, keyword != null && wordStart ? keyword : ShTypes.WORD);
    }
  }

  private void token(int end, IElementType type) {
    myEnd = end;
    myType = type;
  }

  private boolean digitsBeforeRedirection(int pos) {
    if (pos > 0 && isWordChar(myBuffer.charAt(pos - 1))) return false;
    while (pos < myBuffer.length() && Character.isDigit(myBuffer.charAt(pos))) pos++;
    return pos < myBuffer.length() && (myBuffer.charAt(pos) == '>' || myBuffer.charAt(pos) == '<');
  }

  private boolean isIdentifier(int start, int end) {
    if (end <= start || Character.isDigit(myBuffer.charAt(start))) return false;
    for (int i = start; i < end; i++) {
      char ch = myBuffer.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '_') return false;
    }
    return true;
  }

  private static boolean isWordChar(char ch) {
    return !Character.isWhitespace(ch) && "&|;<>()`".indexOf(ch) < 0;
  }
}
