// Stand-in for the C/C++ language engine's OCStringLiteralUtil: parses the text of a string literal token.
package com.jetbrains.cidr.lang.util;

import org.jetbrains.annotations.NotNull;

public final class OCStringLiteralUtil {
  private static final String[] PREFIXES = {"u8", "L", "u", "U", "@"};

  private OCStringLiteralUtil() {
  }

  /** "abc", L"abc", u8R"x(abc)x" and the like; anything else, an unterminated one included, is the bad literal. */
  public static @NotNull OCStringLiteral parseStringLiteral(@NotNull String text) {
    int start = 0;
    for (String prefix : PREFIXES) {
      if (text.startsWith(prefix)) {
        start = prefix.length();
        break;
      }
    }
    if (text.startsWith("R\"", start)) {
      int open = text.indexOf('(', start + 2);
      if (open < 0) return OCStringLiteral.BAD_LITERAL;
      String closing = ")" + text.substring(start + 2, open) + "\"";
      if (text.length() < open + 1 + closing.length() || !text.endsWith(closing)) return OCStringLiteral.BAD_LITERAL;
      return new OCStringLiteral(text.substring(open + 1, text.length() - closing.length()));
    }
    if (!text.startsWith("\"", start) || text.length() < start + 2 || !text.endsWith("\"")) return OCStringLiteral.BAD_LITERAL;
    String contents = text.substring(start + 1, text.length() - 1);
    int backslashes = 0;
    for (int i = contents.length() - 1; i >= 0 && contents.charAt(i) == '\\'; i--) backslashes++;
    // An odd run of backslashes before the last quote escapes it, so the literal is not closed.
    return backslashes % 2 == 0 ? new OCStringLiteral(contents) : OCStringLiteral.BAD_LITERAL;
  }
}
