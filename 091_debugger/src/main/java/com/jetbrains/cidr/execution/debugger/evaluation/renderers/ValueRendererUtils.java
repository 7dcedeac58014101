package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class ValueRendererUtils {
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
}
