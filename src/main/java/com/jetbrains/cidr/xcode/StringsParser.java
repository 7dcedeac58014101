/*
 * Pulls pairs of double-quoted strings out of text, skipping line and block comments, and returns
 * them as an unmodifiable list. A single pass tracks whether it is inside a string or a comment.
 * Each closed string fills the next slot of a two-slot buffer, and the second one completes a
 * pair. Characters outside strings and comments, such as = and ;, are ignored, so `"a" = "b";`
 * yields the pair (a, b).
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.util.Couple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class StringsParser {
  public static List<Couple<String>> parse(@NotNull String s) {
    final int length = s.length();
    final ArrayList<Couple<String>> result = new ArrayList<>();
    boolean inString = false;
    int numStrings = 0;
    boolean inComment = false;
    boolean commentIsBlock = false;
    final StringBuilder sb = new StringBuilder();
    final String[] strings = new String[2];
    for (int i = 0; i < length; i++) {
      final char c = s.charAt(i);
      // Lookahead character, 0 at the last position.
      final char p = i == length - 1 ? 0 : s.charAt(i + 1);
      if (inString) {
        if (c == '"') {
          strings[numStrings - 1] = sb.toString();
          sb.setLength(0);
          // The second closed string completes a pair; an odd string left at the end is dropped.
          if (numStrings == strings.length) {
            result.add(Couple.of(strings[0], strings[1]));
            numStrings = 0;
          }
          inString = false;
        }
        else if (c == '\\') {
          // A backslash as the last character ends parsing. Otherwise the next character is kept
          // literally, so \" yields a quote.
          if (p == 0)
            break;
          sb.append(p);
          ++i;
        }
        else {
          sb.append(c);
        }
      }
      else {
        if (inComment) {
          if (commentIsBlock) {
            if (c == '*' && p == '/') {
              inComment = false;
              commentIsBlock = false;
              ++i;
            }
          }
          else {
            if (c == '\n')
              inComment = false;
          }
        }
        else {
          if (c == '"') {
            inString = true;
            ++numStrings;
          }
          else if (c == '/') {
            if (p == '/') {
              inComment = true;
              commentIsBlock = false;
            }
            else if (p == '*') {
              inComment = true;
              commentIsBlock = true;
            }
            // Skips the lookahead even for a lone slash, which is otherwise ignored.
            ++i;
          }
        }
      }
    }
    result.trimToSize();
    return Collections.unmodifiableList(result);
  }
}
