// Stand-in for the host platform's StringUtil: the string helpers the plug-ins call.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import com.intellij.openapi.progress.ProcessCanceledException;

public class StringUtil {
  @Contract(value = "null -> true", pure = true)
  public static boolean isEmpty(@Nullable CharSequence s) {
    return s == null || s.length() == 0;
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isNotEmpty(@Nullable CharSequence s) {
    return !isEmpty(s);
  }

  public static @NotNull String notNullize(@Nullable String s) {
    return s == null ? "" : s;
  }

  public static @NotNull String notNullize(@Nullable String s, @NotNull String defaultValue) {
    return s == null ? defaultValue : s;
  }

  public static @Nullable String nullize(@Nullable String s) {
    return isEmpty(s) ? null : s;
  }

  public static @Nullable String nullize(@Nullable String s, boolean nullizeSpaces) {
    if (s == null) return null;
    return (nullizeSpaces ? s.trim().isEmpty() : s.isEmpty()) ? null : s;
  }


  public static @NotNull List<String> split(@NotNull String s, @NotNull String separator) {
    return split(s, separator, true, true);
  }

  public static @NotNull List<String> split(@NotNull String s, @NotNull String separator, boolean excludeSeparator, boolean excludeEmptyStrings) {
    List<String> result = new ArrayList<>();
    if (separator.isEmpty()) {
      if (!excludeEmptyStrings || !s.isEmpty()) result.add(s);
      return result;
    }
    int pos = 0;
    while (true) {
      int index = s.indexOf(separator, pos);
      if (index < 0) break;
      String token = s.substring(pos, excludeSeparator ? index : index + separator.length());
      if (!excludeEmptyStrings || !token.isEmpty()) result.add(token);
      pos = index + separator.length();
    }
    String tail = s.substring(pos);
    if (!excludeEmptyStrings || !tail.isEmpty()) result.add(tail);
    return result;
  }

  /** Puts a backslash before each of the given characters. */
  public static @NotNull String escapeChars(@NotNull String str, char @NotNull ... chars) {
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      for (char e : chars) {
        if (c == e) {
          sb.append('\\');
          break;
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** Turns the Java escapes \n, \t, \b, \r, \f, \', \", \\ and \\uXXXX into their characters; any other escaped character stands for itself. */
  public static @NotNull String unescapeStringCharacters(@NotNull String s) {
    StringBuilder sb = new StringBuilder(s.length());
    int length = s.length();
    boolean escaped = false;
    for (int idx = 0; idx < length; idx++) {
      char ch = s.charAt(idx);
      if (!escaped) {
        if (ch == '\\') escaped = true;
        else sb.append(ch);
        continue;
      }
      escaped = false;
      switch (ch) {
        case 'n' -> sb.append('\n');
        case 'r' -> sb.append('\r');
        case 'b' -> sb.append('\b');
        case 't' -> sb.append('\t');
        case 'f' -> sb.append('\f');
        case 'u' -> {
          if (idx + 4 < length) {
            try {
              sb.append((char)Integer.parseInt(s.substring(idx + 1, idx + 5), 16));
              idx += 4;
            }
            catch (NumberFormatException e) {
              sb.append("\\u");
            }
          }
          else {
            sb.append("\\u");
          }
        }
        default -> sb.append(ch);
      }
    }
    if (escaped) sb.append('\\');
    return sb.toString();
  }

  public static boolean contains(@NotNull String s, @NotNull String sub) {
    return s.contains(sub);
  }

  public static boolean containsIgnoreCase(@NotNull String s, @NotNull String sub) {
    return s.toLowerCase(java.util.Locale.ROOT).contains(sub.toLowerCase(java.util.Locale.ROOT));
  }

  @org.jetbrains.annotations.Contract("null -> null")
  public static String toLowerCase(@org.jetbrains.annotations.Nullable String s) {
    return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
  }

  public static boolean endsWith(@NotNull CharSequence text, @NotNull CharSequence suffix) {
    int l1 = text.length(), l2 = suffix.length();
    return l1 >= l2 && text.subSequence(l1 - l2, l1).toString().contentEquals(suffix);
  }

  public static boolean startsWith(@NotNull CharSequence text, int startIndex, @NotNull CharSequence prefix) {
    int l = prefix.length();
    return startIndex >= 0 && startIndex + l <= text.length() && text.subSequence(startIndex, startIndex + l).toString().contentEquals(prefix);
  }

  public static int indexOf(@NotNull String s, @NotNull String sub, int fromIndex) {
    return s.indexOf(sub, fromIndex);
  }

  public static int compare(@Nullable String s1, @Nullable String s2, boolean ignoreCase) {
    if (s1 == s2) return 0;
    if (s1 == null) return -1;
    if (s2 == null) return 1;
    return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
  }

  public static @NotNull String replace(@NotNull String text, @NotNull String oldS, @NotNull String newS) {
    return text.replace(oldS, newS);
  }

  private StringUtil() {
  }
  public static boolean equalsIgnoreCase(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    if (s1 == null || s2 == null) return s1 == s2;
    return s1.toString().equalsIgnoreCase(s2.toString());
  }
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }
  /** A char sequence whose reads throw ProcessCanceledException once the given milliseconds have passed. */
  public static @NotNull CharSequence newBombedCharSequence(@NotNull CharSequence sequence, long delay) {
    long deadline = System.currentTimeMillis() + delay;
    return new BombedCharSequence(sequence, deadline);
  }
  private static final class BombedCharSequence implements CharSequence {
    private final CharSequence delegate;
    private final long deadline;

    BombedCharSequence(CharSequence delegate, long deadline) {
      this.delegate = delegate;
      this.deadline = deadline;
    }

    @Override
    public int length() {
      return delegate.length();
    }

    @Override
    public char charAt(int index) {
      if (System.currentTimeMillis() > deadline) throw new ProcessCanceledException();
      return delegate.charAt(index);
    }

    @Override
    public @NotNull CharSequence subSequence(int start, int end) {
      return new BombedCharSequence(delegate.subSequence(start, end), deadline);
    }

    @Override
    public @NotNull String toString() {
      return delegate.toString();
    }
  }

  /** Compares dotted version numbers part by part, numerically where both parts are numbers; null sorts first. */
  public static int compareVersionNumbers(@Nullable String v1, @Nullable String v2) {
    if (v1 == null && v2 == null) return 0;
    if (v1 == null) return -1;
    if (v2 == null) return 1;
    String[] p1 = v1.split("[.\\-_]");
    String[] p2 = v2.split("[.\\-_]");
    for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
      String a = p1[i], b = p2[i];
      int c;
      if (a.matches("\\d+") && b.matches("\\d+")) c = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
      else c = a.compareTo(b);
      if (c != 0) return c;
    }
    return Integer.compare(p1.length, p2.length);
  }

  public static @Nullable String trim(@Nullable String s) {
    return s == null ? null : s.trim();
  }

  /** The text without the characters at its ends that the filter does not keep. */
  public static @NotNull String trim(@NotNull String s, @NotNull com.intellij.openapi.util.Condition<Character> keep) {
    int start = 0;
    int end = s.length();
    while (start < end && !keep.value(s.charAt(start))) start++;
    while (end > start && !keep.value(s.charAt(end - 1))) end--;
    return s.substring(start, end);
  }

  public static int parseInt(@Nullable String string, int defaultValue) {
    if (string == null) return defaultValue;
    try {
      return Integer.parseInt(string);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** The lines of the text, without their line breaks; empty lines are dropped. */
  public static String @NotNull [] splitByLines(@NotNull String string) {
    // Only the line break itself is matched, so spaces at the ends of lines stay; the platform's
    // splitByLines also drops the spaces next to each line break.
    return java.util.Arrays.stream(string.split("\\r?\\n|\\r")).filter(line -> !line.isEmpty()).toArray(String[]::new);
  }

  public static @NotNull String trimStart(@NotNull String s, @NotNull String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static @NotNull <T> String join(@NotNull java.util.Collection<? extends T> items, @NotNull com.intellij.util.Function<? super T, String> f, @NotNull String separator) {
    StringBuilder result = new StringBuilder();
    for (T item : items) {
      // Each mapped value is appended, a null one as "null", and an empty one can leave two
      // separators side by side; the platform's join skips null and empty values.
      if (result.length() > 0) result.append(separator);
      result.append(f.fun(item));
    }
    return result.toString();
  }

  /** The text cut to maxLength characters by an ellipsis in its middle. */
  public static @NotNull String shortenPathWithEllipsis(@NotNull String path, int maxLength) {
    if (path.length() <= maxLength) return path;
    int kept = Math.max(maxLength - 1, 0);
    int head = (kept + 1) / 2;
    return path.substring(0, head) + "\u2026" + path.substring(path.length() - (kept - head));
  }
  public static @NotNull String formatDuration(long duration) {
    // Gives milliseconds alone, as in "65000 ms"; the platform's formatDuration splits the time
    // into larger units.
    return duration + " ms";
  }

  public static @NotNull String formatDuration(@NotNull java.time.Duration duration) {
    return formatDuration(duration.toMillis());
  }

  public static @NotNull Iterable<String> tokenize(@NotNull String s, @NotNull String separators) {
    return tokenize(new java.util.StringTokenizer(s, separators));
  }

  public static boolean startsWithChar(@Nullable CharSequence s, char prefix) {
    return s != null && s.length() != 0 && s.charAt(0) == prefix;
  }

  public static @NotNull String capitalize(@NotNull String s) {
    if (s.isEmpty()) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** Cuts the text to at most maxLength characters, keeping suffixLength characters of its end. */
  public static @NotNull String shortenTextWithEllipsis(@NotNull String text, int maxLength, int suffixLength) {
    if (text.length() <= maxLength) return text;
    // The three-argument form uses the single ellipsis character here; the platform's
    // three-argument form gives three dots, as the four-argument form below does when
    // useEllipsisSymbol is false.
    String ellipsis = "\u2026";
    int prefixLength = maxLength - suffixLength - ellipsis.length();
    if (prefixLength < 0) prefixLength = 0;
    return text.substring(0, prefixLength) + ellipsis + text.substring(text.length() - suffixLength);
  }

  /** The text without one pair of surrounding double or single quotes, if it has them. */
  public static @NotNull String unquoteString(@NotNull String s) {
    if (s.length() >= 2) {
      char first = s.charAt(0);
      if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first) return s.substring(1, s.length() - 1);
    }
    return s;
  }

  public static boolean isEmptyOrSpaces(@Nullable String s) {
    return s == null || s.trim().isEmpty();
  }

  /** At most [maxLength] characters of the text, with "..." after a cut one when asked. */
  public static @NotNull String first(@NotNull String text, int maxLength, boolean appendEllipsis) {
    return text.length() > maxLength ? text.substring(0, maxLength) + (appendEllipsis ? "..." : "") : text;
  }
  /** Two lower-case hex digits per byte. */
  public static @NotNull String toHexString(byte @NotNull [] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  public static @NotNull String repeat(@NotNull String text, int count) {
    return text.repeat(Math.max(0, count));
  }

  /** The length of the longest common suffix of both texts. */
  public static int commonSuffixLength(@NotNull CharSequence s1, @NotNull CharSequence s2) {
    int n = Math.min(s1.length(), s2.length());
    int i = 0;
    while (i < n && s1.charAt(s1.length() - 1 - i) == s2.charAt(s2.length() - 1 - i)) i++;
    return i;
  }

  /** The word in the plural when the count is not 1 (English "s" rules for simple nouns). */
  public static @NotNull String pluralize(@NotNull String word, int count) {
    // Only these suffix rules apply here, so "child" becomes "childs"; the platform's pluralize
    // also knows irregular nouns.
    if (count == 1) return word;
    if (word.endsWith("s") || word.endsWith("x") || word.endsWith("ch") || word.endsWith("sh")) return word + "es";
    if (word.endsWith("y") && word.length() > 1 && "aeiou".indexOf(word.charAt(word.length() - 2)) < 0) return word.substring(0, word.length() - 1) + "ies";
    return word + "s";
  }

  /** Group 1 of every match of the pattern in the text, in order. */
  public static @NotNull List<String> findMatches(@NotNull String s, @NotNull java.util.regex.Pattern pattern) {
    List<String> result = new ArrayList<>();
    java.util.regex.Matcher m = pattern.matcher(s);
    while (m.find()) {
      String group = m.group(1);
      if (group != null) result.add(group);
    }
    return result;
  }

  public static @NotNull String join(@NotNull String @NotNull [] strings) {
    return String.join("", strings);
  }

  /** The strings one after another. */
  public static @NotNull String join(@NotNull String first, @NotNull String @NotNull ... rest) {
    return first + String.join("", rest);
  }

  public static @NotNull String removeHtmlTags(@NotNull String htmlString) {
    return htmlString.replaceAll("<[^>]*>", "");
  }

  public static @NotNull String trimTrailing(@NotNull String string) {
    int end = string.length();
    while (end > 0 && Character.isWhitespace(string.charAt(end - 1))) end--;
    return string.substring(0, end);
  }

  public static @NotNull String repeatSymbol(char c, int count) {
    return String.valueOf(c).repeat(Math.max(0, count));
  }

  /** The text with the XML special characters written as entities. */
  public static @NotNull String escapeXmlEntities(@NotNull String text) {
    // Apostrophes are left as they are here; the platform's escapeXmlEntities writes them as
    // &#39;.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static @NotNull String join(@NotNull Collection<?> strings, @NotNull String separator) {
    return strings.stream().filter(java.util.Objects::nonNull).map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
  }
  public static @NotNull String toUpperCase(@NotNull String s) {
    return s.toUpperCase(java.util.Locale.ROOT);
  }
  /** Whether the text is not empty and holds only Latin letters and digits. */
  public static boolean isLatinAlphanumeric(@Nullable CharSequence s) {
    if (s == null || s.length() == 0) return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) return false;
    }
    return true;
  }
  public static boolean containsLineBreak(@NotNull CharSequence s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n' || c == '\r') return true;
    }
    return false;
  }
  public static boolean containsWhitespaces(@Nullable CharSequence s) {
    if (s == null) return false;
    for (int i = 0; i < s.length(); i++) {
      if (Character.isWhitespace(s.charAt(i))) return true;
    }
    return false;
  }
  /** The text with its line breaks written as \\n and \\r. */
  public static @NotNull String escapeLineBreak(@NotNull String s) {
    return s.replace("\n", "\\n").replace("\r", "\\r");
  }
  /** The lines of the text, without their line breaks; empty lines are dropped only when asked. */
  public static String @NotNull [] splitByLines(@NotNull String string, boolean excludeEmptyStrings) {
    if (excludeEmptyStrings) return splitByLines(string);
    return string.split("\\r?\\n|\\r", -1);
  }
  /** The text after the last {@code subString}; null when it does not occur. */
  public static @Nullable String substringAfterLast(@NotNull String text, @NotNull String subString) {
    int i = text.lastIndexOf(subString);
    return i < 0 ? null : text.substring(i + subString.length());
  }
  public static @NotNull String trimEnd(@NotNull String s, @NotNull String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }
  public static @NotNull String trimLeading(@NotNull String string) {
    int i = 0;
    while (i < string.length() && Character.isWhitespace(string.charAt(i))) i++;
    return string.substring(i);
  }
  /** The text with each line break (\\r\\n, \\r or \\n) replaced by {@code newSeparator}. */
  public static @NotNull String convertLineSeparators(@NotNull String text, @NotNull String newSeparator) {
    return text.replaceAll("\\r\\n|\\r|\\n", java.util.regex.Matcher.quoteReplacement(newSeparator));
  }
  public static boolean containsChar(@NotNull String value, char ch) {
    return value.indexOf(ch) >= 0;
  }

  /** Whether the two strings are equal once leading and trailing whitespace is dropped; two nulls are equal. */
  public static boolean equalsTrimWhitespaces(@Nullable String s1, @Nullable String s2) {
    if (s1 == null || s2 == null) return s1 == s2;
    return s1.trim().equals(s2.trim());
  }

  public static boolean equals(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    if (s1 == null || s2 == null) return s1 == s2;
    return s1.toString().contentEquals(s2);
  }

  /** The lines of the text, each with its line separator. */
  public static String @NotNull [] splitByLinesKeepSeparators(@NotNull String string) {
    java.util.List<String> result = new java.util.ArrayList<>();
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[^\r\n]*(\r\n|\r|\n)|[^\r\n]+$").matcher(string);
    while (matcher.find()) {
      if (!matcher.group().isEmpty()) result.add(matcher.group());
    }
    return result.toArray(new String[0]);
  }

  public static @NotNull StringBuilder escapeStringCharacters(int length, @NotNull String str, @Nullable String additionalChars,
                                                             boolean escapeSlash, @NotNull StringBuilder buffer) {
    for (int idx = 0; idx < length; idx++) {
      char ch = str.charAt(idx);
      switch (ch) {
        case '\b' -> buffer.append("\\b");
        case '\t' -> buffer.append("\\t");
        case '\n' -> buffer.append("\\n");
        case '\f' -> buffer.append("\\f");
        case '\r' -> buffer.append("\\r");
        default -> {
          if (escapeSlash && ch == '\\') {
            buffer.append("\\\\");
          }
          else if (additionalChars != null && additionalChars.indexOf(ch) > -1 && (escapeSlash || idx == 0 || str.charAt(idx - 1) != '\\')) {
            buffer.append("\\").append(ch);
          }
          else if (Character.isISOControl(ch)) {
            buffer.append(String.format("\\u%04x", (int)ch));
          }
          else {
            buffer.append(ch);
          }
        }
      }
    }
    return buffer;
  }

  public static boolean startsWith(@NotNull CharSequence text, @NotNull CharSequence prefix) {
    return startsWith(text, 0, prefix);
  }

  public static @NotNull String wrapWithDoubleQuote(@NotNull String str) {
    return '"' + str + '"';
  }

  public static @org.jetbrains.annotations.NotNull String decapitalize(@org.jetbrains.annotations.NotNull String s) {
    // The first character is always lowered here, so "URL" becomes "uRL"; the platform's
    // decapitalize follows the java.beans rule and leaves a name alone when its first two
    // characters are upper case.
    return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  public static boolean endsWithIgnoreCase(@org.jetbrains.annotations.NotNull String str, @org.jetbrains.annotations.NotNull String suffix) {
    return str.length() >= suffix.length() && str.regionMatches(true, str.length() - suffix.length(), suffix, 0, suffix.length());
  }

  /** Escapes the double quotes with a backslash. */
  public static @org.jetbrains.annotations.NotNull String escapeQuotes(@org.jetbrains.annotations.NotNull String str) {
    return str.replace("\"", "\\\"");
  }

  public static @org.jetbrains.annotations.NotNull String shortenTextWithEllipsis(@org.jetbrains.annotations.NotNull String text, int maxLength, int suffixLength,
                                                                                boolean useEllipsisSymbol) {
    String ellipsis = useEllipsisSymbol ? "\u2026" : "...";
    if (text.length() <= maxLength) return text;
    int prefixLength = Math.max(0, maxLength - suffixLength - ellipsis.length());
    return text.substring(0, prefixLength) + ellipsis + text.substring(text.length() - suffixLength);
  }

  public static boolean startsWithIgnoreCase(@NotNull String str, @NotNull String prefix) {
    return str.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  public static boolean startsWithWhitespace(@NotNull String text) {
    return !text.isEmpty() && Character.isWhitespace(text.charAt(0));
  }

  /** The tokens the tokenizer has left, in order. */
  public static @NotNull Iterable<String> tokenize(@NotNull java.util.StringTokenizer tokenizer) {
    List<String> tokens = new java.util.ArrayList<>();
    while (tokenizer.hasMoreTokens()) tokens.add(tokenizer.nextToken());
    return tokens;
  }

  /** The value, or the default when it is null or empty. */
  public static @Nullable String defaultIfEmpty(@Nullable String value, @Nullable String defaultValue) {
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  public static @NotNull String join(@NotNull String @NotNull [] strings, @NotNull String separator) {
    return String.join(separator, strings);
  }
  public static @NotNull String trimLeading(@NotNull String string, char symbol) {
    int i = 0;
    while (i < string.length() && string.charAt(i) == symbol) i++;
    return string.substring(i);
  }

  /** The offset of the zero-based line and column in the text; -1 when the line is past the end. */
  public static int lineColToOffset(@NotNull CharSequence text, int line, int col) {
    int offset = 0;
    for (int i = 0; i < line; i++) {
      while (offset < text.length() && text.charAt(offset) != '\n') offset++;
      if (offset >= text.length()) return -1;
      offset++;
    }
    return offset + col;
  }

  public static boolean isJavaIdentifier(@NotNull String text) {
    if (text.isEmpty() || !Character.isJavaIdentifierStart(text.charAt(0))) return false;
    for (int i = 1; i < text.length(); i++) {
      if (!Character.isJavaIdentifierPart(text.charAt(i))) return false;
    }
    return true;
  }

  public static boolean isWhiteSpace(char c) {
    return Character.isWhitespace(c);
  }

  /** Whether the character occurs in the range [start, end) of the text. */
  public static boolean contains(@NotNull CharSequence s, int start, int end, char c) {
    for (int i = start; i < end; i++) {
      if (s.charAt(i) == c) return true;
    }
    return false;
  }
}
