package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Matches preprocessor conditionals and template angle brackets in a file's text, for the service's
 * matchPP and matchAngleBracket requests, which clangd does not answer.
 */
public final class ClangTextMatcher {
  private static final Set<String> OPENING = Set.of("if", "ifdef", "ifndef");
  private static final Set<String> MIDDLE = Set.of("elif", "elifdef", "elifndef", "else");

  private ClangTextMatcher() {
  }

  /**
   * When the offset lies on a line of a conditional directive, the directives of its #if ... #endif
   * group, each as the range from '#' to the end of its keyword (lines and characters from 0);
   * otherwise an empty list.
   */
  public static @NotNull List<Range> matchPP(@NotNull CharSequence text, int offset) {
    String[] lines = text.toString().split("\n", -1);
    Deque<List<Range>> open = new ArrayDeque<>();
    int lineStart = 0;
    boolean inComment = false;
    for (int line = 0; line < lines.length; line++) {
      String s = lines[line];
      boolean caretLine = offset >= lineStart && offset <= lineStart + s.length();
      Range directive = inComment ? null : directiveRange(s, line);
      String keyword = directive != null ? s.substring(s.indexOf('#') + 1, directive.getEnd().getCharacter()).trim() : "";
      List<Range> group = null;
      if (OPENING.contains(keyword)) {
        group = new ArrayList<>();
        open.push(group);
      }
      else if (MIDDLE.contains(keyword) || keyword.equals("endif")) {
        group = open.isEmpty() ? null : keyword.equals("endif") ? open.pop() : open.peek();
      }
      if (group != null) {
        group.add(directive);
      }
      if (caretLine) {
        if (group == null) return Collections.emptyList();
        // The rest of the group follows on later lines.
        return keyword.equals("endif") ? group : completeGroup(lines, line + 1, group);
      }
      inComment = endsInComment(s, inComment);
      lineStart += s.length() + 1;
    }
    return Collections.emptyList();
  }

  private static @NotNull List<Range> completeGroup(String @NotNull [] lines, int from, @NotNull List<Range> group) {
    int depth = 0;
    boolean inComment = false;
    for (int line = from; line < lines.length; line++) {
      Range directive = inComment ? null : directiveRange(lines[line], line);
      inComment = endsInComment(lines[line], inComment);
      if (directive == null) continue;
      String keyword = lines[line].substring(lines[line].indexOf('#') + 1, directive.getEnd().getCharacter()).trim();
      if (OPENING.contains(keyword)) {
        depth++;
      }
      else if (depth > 0 && keyword.equals("endif")) {
        depth--;
      }
      else if (depth == 0 && (MIDDLE.contains(keyword) || keyword.equals("endif"))) {
        group.add(directive);
        if (keyword.equals("endif")) break;
      }
    }
    return group;
  }

  /** The range from '#' to the end of the directive's keyword when the line is a directive. */
  private static @Nullable Range directiveRange(@NotNull String line, int lineNumber) {
    int i = skipBlanks(line, 0);
    if (i >= line.length() || line.charAt(i) != '#') return null;
    int hash = i;
    i = skipBlanks(line, i + 1);
    int end = i;
    while (end < line.length() && Character.isLetter(line.charAt(end))) end++;
    if (end == i) return null;
    return new Range(new Position(lineNumber, hash), new Position(lineNumber, end));
  }

  private static int skipBlanks(@NotNull String line, int i) {
    while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t' || line.charAt(i) == '\r')) i++;
    return i;
  }

  /** Whether a block comment is still open at the end of the line. */
  private static boolean endsInComment(@NotNull String line, boolean inComment) {
    for (int i = 0; i + 1 < line.length(); i++) {
      String two = line.substring(i, i + 2);
      if (inComment && two.equals("*/")) {
        inComment = false;
        i++;
      }
      else if (!inComment && two.equals("//")) {
        return false;
      }
      else if (!inComment && two.equals("/*")) {
        inComment = true;
        i++;
      }
    }
    return inComment;
  }

  /**
   * The angle bracket just before the offset, else the one at it, and its partner, as a range from
   * the one to the other with lines and characters counted from 1; null when there is no angle there
   * or it pairs with none (a comparison or shift, for example).
   */
  public static @Nullable Range matchAngleBracket(@NotNull CharSequence text, int offset) {
    int pos = offset > 0 && isAngle(text, offset - 1) ? offset - 1 : isAngle(text, offset) ? offset : -1;
    if (pos < 0 || isOperator(text, pos)) return null;
    boolean forward = text.charAt(pos) == '<';
    int step = forward ? 1 : -1;
    int angles = 0;
    int parens = 0;
    for (int i = pos + step; i >= 0 && i < text.length(); i += step) {
      char c = text.charAt(i);
      if (c == ';' || c == '{' || c == '}') return null;
      if (c == '(' || c == '[') parens += step;
      else if (c == ')' || c == ']') parens -= step;
      if (parens < 0) return null;
      if (parens > 0 || !isAngle(text, i) || isOperator(text, i)) {
        if (parens == 0 && (c == '&' || c == '|') && i + 1 < text.length() && text.charAt(i + 1) == c) return null;
        continue;
      }
      if ((c == '<') == forward) {
        angles++;
      }
      else if (angles > 0) {
        angles--;
      }
      else {
        return forward ? oneBasedRange(text, pos, i) : oneBasedRange(text, i, pos);
      }
    }
    return null;
  }

  private static boolean isAngle(@NotNull CharSequence text, int i) {
    return i >= 0 && i < text.length() && (text.charAt(i) == '<' || text.charAt(i) == '>');
  }

  /** '<<', '<=', '->', '>=' and the like are no brackets; '>>' closes two templates. */
  private static boolean isOperator(@NotNull CharSequence text, int i) {
    char prev = i > 0 ? text.charAt(i - 1) : ' ';
    char next = i + 1 < text.length() ? text.charAt(i + 1) : ' ';
    if (text.charAt(i) == '<') return next == '<' || next == '=' || prev == '<';
    return prev == '-' || next == '=';
  }

  private static @NotNull Range oneBasedRange(@NotNull CharSequence text, int open, int close) {
    return new Range(oneBasedPosition(text, open), oneBasedPosition(text, close));
  }

  private static @NotNull Position oneBasedPosition(@NotNull CharSequence text, int offset) {
    int line = 0;
    int lineStart = 0;
    for (int i = 0; i < offset; i++) {
      if (text.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return new Position(line + 1, offset - lineStart + 1);
  }
}
