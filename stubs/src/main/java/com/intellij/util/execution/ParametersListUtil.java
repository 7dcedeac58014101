// Stand-in for the host platform's command line parameter helpers: shell-like split and join.
package com.intellij.util.execution;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  /** Splits at whitespace outside double quotes; quotes are removed, a backslash escapes a quote. */
  /** Splits a line into parameters as {@link #parse} does. */
  public static final com.intellij.util.Function<String, List<String>> DEFAULT_LINE_PARSER = ParametersListUtil::parse;

  public static @NotNull List<String> parse(@NotNull String parameterString) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean inParameter = false;
    for (int i = 0; i < parameterString.length(); i++) {
      char c = parameterString.charAt(i);
      if (c == '\\' && i + 1 < parameterString.length() && parameterString.charAt(i + 1) == '"') {
        current.append('"');
        inParameter = true;
        i++;
      }
      else if (c == '"') {
        inQuotes = !inQuotes;
        inParameter = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (inParameter) result.add(current.toString());
        current.setLength(0);
        inParameter = false;
      }
      else {
        current.append(c);
        inParameter = true;
      }
    }
    if (inParameter) result.add(current.toString());
    return result;
  }

  /** Joins with spaces, double-quoting parameters that hold whitespace or are empty. */
  public static @NotNull String join(@NotNull List<String> parameters) {
    StringBuilder result = new StringBuilder();
    for (String parameter : parameters) {
      if (result.length() > 0) result.append(' ');
      String escaped = parameter.replace("\"", "\\\"");
      result.append(escaped.isEmpty() || escaped.chars().anyMatch(Character::isWhitespace) ? '"' + escaped + '"' : escaped);
    }
    return result.toString();
  }

  public static String @NotNull [] parseToArray(@NotNull String parameterString) {
    return parse(parameterString).toArray(new String[0]);
  }
}
