// Stand-in for the CMake language engine's interpreter scope: the variables set so far, and the expansion of
// variable references (${NAME}, $ENV{NAME}) in an argument's text.
package com.jetbrains.cmake.interpreter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class CMakeScope {
  private final Map<String, String> myVariables = new HashMap<>();

  public void setVariable(@NotNull String name, @NotNull String value) {
    myVariables.put(name, value);
  }

  public @Nullable String getVariable(@NotNull String name) {
    return myVariables.get(name);
  }

  /**
   * The text with its variable references replaced by their values, innermost first; an unset variable
   * expands to "", as in CMake. An unclosed reference is kept as written.
   */
  public @Nullable String eval(@NotNull String text) {
    StringBuilder result = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length()) {
        result.append(c).append(text.charAt(i + 1));
        i += 2;
        continue;
      }
      boolean env = text.startsWith("$ENV{", i);
      if (env || text.startsWith("${", i)) {
        int start = i + (env ? 5 : 2);
        int end = findClosingBrace(text, start);
        if (end < 0) {
          result.append(text, i, text.length());
          break;
        }
        String name = eval(text.substring(start, end));
        String value = env ? System.getenv(name) : myVariables.get(name);
        result.append(value == null ? "" : value);
        i = end + 1;
        continue;
      }
      result.append(c);
      i++;
    }
    return result.toString();
  }

  private static int findClosingBrace(@NotNull String text, int from) {
    int depth = 0;
    for (int i = from; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '{') depth++;
      else if (c == '}') {
        if (depth == 0) return i;
        depth--;
      }
    }
    return -1;
  }
}
