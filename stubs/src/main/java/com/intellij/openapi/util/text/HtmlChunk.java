// Stand-in for the host platform's HtmlChunk (HTML fragments); only text(), which escapes markup.
package com.intellij.openapi.util.text;

public class HtmlChunk {
  private final String html;

  private HtmlChunk(String html) {
    this.html = html;
  }

  public static HtmlChunk text(String text) {
    StringBuilder sb = new StringBuilder();
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<' -> sb.append("&lt;");
        case '>' -> sb.append("&gt;");
        case '&' -> sb.append("&amp;");
        case '"' -> sb.append("&quot;");
        case '\'' -> sb.append("&#39;");
        default -> sb.append(c);
      }
    }
    return new HtmlChunk(sb.toString());
  }

  @Override
  public String toString() {
    return html;
  }
}
