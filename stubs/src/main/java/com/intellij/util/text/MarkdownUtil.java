// Stand-in for the host platform's MarkdownUtil: rewrites lines of a GitHub-style markdown text (headers, images, lists,
// fenced code) into the HTML or classic markdown a plain markdown processor understands.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarkdownUtil {
  private static final Pattern HEADER = Pattern.compile("^(#{1,6})\\s*(.*?)\\s*#*\\s*$");
  private static final Pattern IMAGE = Pattern.compile("!\\[[^]]*]\\([^)]*\\)");
  private static final Pattern LIST_ITEM = Pattern.compile("^\\s*[*+-]\\s+(.*)$");

  /** "## Title" becomes "<h2>Title</h2>". */
  public static void replaceHeaders(@NotNull List<String> lines) {
    for (int i = 0; i < lines.size(); i++) {
      Matcher m = HEADER.matcher(lines.get(i));
      if (m.matches()) lines.set(i, "<h" + m.group(1).length() + ">" + m.group(2) + "</h" + m.group(1).length() + ">");
    }
  }

  public static void removeImages(@NotNull List<String> lines) {
    lines.replaceAll(line -> IMAGE.matcher(line).replaceAll(""));
  }

  /** Runs of "* item" lines become one HTML list. */
  public static void generateLists(@NotNull List<String> lines) {
    boolean inList = false;
    for (int i = 0; i < lines.size(); i++) {
      Matcher m = LIST_ITEM.matcher(lines.get(i));
      if (m.matches()) {
        lines.set(i, (inList ? "" : "<ul>") + "<li>" + m.group(1) + "</li>");
        inList = true;
      }
      else if (inList) {
        lines.set(i - 1, lines.get(i - 1) + "</ul>");
        inList = false;
      }
    }
    if (inList) lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "</ul>");
  }

  /** A block fenced by ``` lines becomes a pre-formatted code block. */
  public static void replaceCodeBlock(@NotNull List<String> lines) {
    boolean inCode = false;
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).trim().startsWith("```")) {
        lines.set(i, inCode ? "</code></pre>" : "<pre><code>");
        inCode = !inCode;
      }
    }
  }
}
