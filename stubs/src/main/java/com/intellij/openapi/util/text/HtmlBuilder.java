// Stand-in for the host platform's HtmlBuilder: builds HTML text, escaping the plain text appended.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class HtmlBuilder {
  private final StringBuilder builder = new StringBuilder();

  public @NotNull HtmlBuilder append(@NotNull String text) {
    builder.append(escape(text));
    return this;
  }

  public @NotNull HtmlBuilder appendLink(@NotNull String target, @NotNull String text) {
    builder.append("<a href=\"").append(escape(target)).append("\">").append(escape(text)).append("</a>");
    return this;
  }

  public boolean isEmpty() {
    return builder.length() == 0;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  public String toString() {
    return builder.toString();
  }

  public @NotNull HtmlBuilder append(@NotNull HtmlChunk chunk) {
    builder.append(chunk);
    return this;
  }

  /** What was built, as the child of the element. */
  public @NotNull HtmlChunk.Element wrapWith(@NotNull HtmlChunk.Element element) {
    return element.child(HtmlChunk.raw(builder.toString()));
  }

  public @NotNull HtmlBuilder br() {
    builder.append("<br/>");
    return this;
  }

  /** Appends the text as it is, as HTML. */
  public @NotNull HtmlBuilder appendRaw(@NotNull String html) {
    builder.append(html);
    return this;
  }

  public @NotNull HtmlBuilder append(@NotNull HtmlBuilder other) {
    builder.append(other);
    return this;
  }

  /** What was built, inside html and body elements. */
  public @NotNull HtmlChunk.Element wrapWithHtmlBody() {
    return HtmlChunk.html().child(HtmlChunk.tag("body").child(HtmlChunk.raw(builder.toString())));
  }

  /** Appends that many non-breaking spaces. */
  public @org.jetbrains.annotations.NotNull HtmlBuilder nbsp(int count) {
    for (int i = 0; i < count; i++) appendRaw("&nbsp;");
    return this;
  }

  public @org.jetbrains.annotations.NotNull HtmlBuilder nbsp() {
    return nbsp(1);
  }

  public @org.jetbrains.annotations.NotNull HtmlBuilder hr() {
    return appendRaw("<hr/>");
  }
}
