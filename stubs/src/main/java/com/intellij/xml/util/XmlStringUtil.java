// Stand-in for the host platform's XmlStringUtil: XML text escaping.
package com.intellij.xml.util;

import org.jetbrains.annotations.NotNull;

public final class XmlStringUtil {
  private XmlStringUtil() {
  }

  public static @NotNull String escapeString(@NotNull String str, boolean escapeWhiteSpace) {
    StringBuilder result = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
        case '<' -> result.append("&lt;");
        case '>' -> result.append("&gt;");
        case '&' -> result.append("&amp;");
        case '"' -> result.append("&quot;");
        case '\'' -> result.append("&#39;");
        case ' ' -> result.append(escapeWhiteSpace ? "&#32;" : " ");
        case '\n' -> result.append(escapeWhiteSpace ? "&#10;" : "\n");
        case '\t' -> result.append(escapeWhiteSpace ? "&#9;" : "\t");
        default -> result.append(c);
      }
    }
    return result.toString();
  }

  public static @NotNull String escapeString(@NotNull String str) {
    return escapeString(str, false);
  }

  public static @NotNull String wrapInHtml(@NotNull CharSequence result) {
    return "<html>" + result + "</html>";
  }
}
