package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRichValuePresentation;

import org.jetbrains.annotations.NotNull;

public class ValueRendererUtils {
  public static @NotNull String shortenTemplateType(@NotNull String type) {
    return CxxNameSugarizeKt.shortenCxxTemplateType(type);
  }

  public static boolean isQuotedString(@NotNull String s) {
    return isBeginQuotedString(s) && s.charAt(s.length() - 1) == '"';
  }

  /**
   * Accepts a plain quote or an L or U prefix followed by a quote; a lone quote is rejected, so
   * "\"" is not a quoted string.
   */
  public static boolean isBeginQuotedString(@NotNull String s) {
    if (s.length() <= 1) return false;
    if (s.charAt(0) == '"') return true;
    return s.length() >= 3 && (s.charAt(0) == 'L' || s.charAt(0) == 'U') && s.charAt(1) == '"';
  }

  @NotNull
  public static String getRawString(@NotNull String stringValue) {
    final int stringLen = stringValue.length();
    if (stringLen >= 2) {
      int quotePrefixOffset = 0;

      final char ch0 = stringValue.charAt(0);

      if (ch0 == '"') {
        quotePrefixOffset = 1;
      }
      else if (stringLen >= 3 && (ch0 == 'L' || ch0 == 'U')) {
        final char ch1 = stringValue.charAt(1);

        if (ch1 == '"') {
          quotePrefixOffset = 2;
        }
      }

      if (quotePrefixOffset != 0) {
        if (stringValue.endsWith("\"")) {
          // Characters from the string start to end:
          stringValue = stringValue.substring(quotePrefixOffset, stringLen - 1);
        }
        else if (stringValue.endsWith("...") && stringLen >= quotePrefixOffset + 4) {
          final char ch = stringValue.charAt(stringLen - 4);

          // A closing quote just before "..." is dropped too, so "\"abc\"..." yields abc rather
          // than abc".
          if (ch == '"') {
            stringValue = stringValue.substring(quotePrefixOffset, stringLen - 4);
          }
          else {
            stringValue = stringValue.substring(quotePrefixOffset, stringLen - 3);
          }
        }
      }
    }

    // Runs even when no quotes were stripped, so unquoted input is still unescaped.
    stringValue = StringUtil.unescapeStringCharacters(stringValue);
    return stringValue;
  }

  /**
   * The rich token that starts at {@code index} of {@code value} (see CidrRichValueBuilder): MARK, a type code, the
   * content with each MARK doubled, then MARK and END. Null when no whole token starts there.
   */
  public static @org.jetbrains.annotations.Nullable RichValueToken readRichValueToken(@NotNull String value, int index) {
    final char mark = CidrRichValuePresentation.MARK;
    if (index + 1 >= value.length() || value.charAt(index) != mark || value.charAt(index + 1) == mark) return null;
    char tokenType = value.charAt(index + 1);
    StringBuilder content = new StringBuilder();
    int i = index + 2;
    while (i < value.length()) {
      char c = value.charAt(i);
      if (c == mark) {
        if (i + 1 >= value.length()) return null;
        char next = value.charAt(i + 1);
        if (next == mark) {
          content.append(mark);
          i += 2;
          continue;
        }
        if (next == CidrRichValuePresentation.END) {
          return new RichValueToken(tokenType, content.toString(), i + 2);
        }
        return null;
      }
      content.append(c);
      i++;
    }
    return null;
  }

  /**
   * The string or character literal without its prefix (L, u, U, u8, @ or a raw-string R after them):
   * {@code L"abc"} gives {@code "abc"}. Text with another prefix, or without quotes, is returned as it is.
   */
  public static @NotNull String trimStringPrefix(@NotNull String token) {
    int quote = -1;
    for (int i = 0; i < token.length(); i++) {
      char c = token.charAt(i);
      if (c == '"' || c == '\'') {
        quote = i;
        break;
      }
    }
    if (quote <= 0) return token;
    String prefix = token.substring(0, quote);
    if (prefix.endsWith("R")) prefix = prefix.substring(0, prefix.length() - 1);
    switch (prefix) {
      case "":
      case "L":
      case "u":
      case "U":
      case "u8":
      case "@":
        return token.substring(quote);
      default:
        return token;
    }
  }

  /**
   * A token read from a rich value: its type code, its content (MARKs undoubled) and the index just past it.
   */
  public static final class RichValueToken {
    private final char myTokenType;
    private final @NotNull String myTokenContent;
    private final int myEndIndex;

    public RichValueToken(char tokenType, @NotNull String tokenContent, int endIndex) {
      myTokenType = tokenType;
      myTokenContent = tokenContent;
      myEndIndex = endIndex;
    }

    public char getTokenType() {
      return myTokenType;
    }

    public @NotNull String getTokenContent() {
      return myTokenContent;
    }

    public int getEndIndex() {
      return myEndIndex;
    }
  }
}
