package com.jetbrains.cidr.lang.settings;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How the words of a name are joined: not checked, camelCase, snake_case, SCREAMING_SNAKE_CASE or
 * lisp-case.
 */
public enum NamingConventionStyle {
  NONE,
  CAMEL_CASE,
  SNAKE_CASE,
  SCREAMING_SNAKE_CASE,
  LISP_CASE;

  public boolean matches(@NotNull String name) {
    return apply(name).equals(name);
  }

  /**
   * The name rewritten in this style. Words are split at '_' and '-' and where a lower case letter
   * or digit meets an upper case one: "myHTTP_server" has the words my, HTTP, server. camelCase
   * keeps the case of the first letter and turns all-capital words into capitalised ones.
   */
  @NotNull
  public String apply(@NotNull String name) {
    if (this == NONE) return name;
    List<String> words = splitWords(name);
    StringBuilder result = new StringBuilder();
    for (String word : words) {
      switch (this) {
        case CAMEL_CASE:
          String lower = word.equals(word.toUpperCase(Locale.ROOT)) ? word.toLowerCase(Locale.ROOT) : word;
          result.append(result.length() == 0 ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1));
          break;
        case SNAKE_CASE:
          result.append(result.length() == 0 ? "" : "_").append(word.toLowerCase(Locale.ROOT));
          break;
        case SCREAMING_SNAKE_CASE:
          result.append(result.length() == 0 ? "" : "_").append(word.toUpperCase(Locale.ROOT));
          break;
        default:
          result.append(result.length() == 0 ? "" : "-").append(word.toLowerCase(Locale.ROOT));
      }
    }
    if (this == CAMEL_CASE && result.length() > 0 && !name.isEmpty()) {
      char first = words.isEmpty() ? name.charAt(0) : words.get(0).charAt(0);
      result.setCharAt(0, Character.isUpperCase(first) ? Character.toUpperCase(result.charAt(0)) : Character.toLowerCase(result.charAt(0)));
    }
    return result.toString();
  }

  @NotNull
  private static List<String> splitWords(@NotNull String name) {
    List<String> words = new ArrayList<>();
    StringBuilder word = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '_' || c == '-') {
        if (word.length() > 0) words.add(word.toString());
        word.setLength(0);
        continue;
      }
      if (word.length() > 0 && Character.isUpperCase(c) && !Character.isUpperCase(word.charAt(word.length() - 1))) {
        words.add(word.toString());
        word.setLength(0);
      }
      word.append(c);
    }
    if (word.length() > 0) words.add(word.toString());
    return words;
  }
}
