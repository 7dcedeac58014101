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

  /** HTML text taken as it is. */
  public static HtmlChunk raw(String html) {
    return new HtmlChunk(html);
  }

  /** An element with no attributes or children yet. */
  public static Element tag(String tagName) {
    return new Element(tagName, new java.util.LinkedHashMap<>(), new java.util.ArrayList<>());
  }

  public static Element span() {
    return tag("span");
  }

  public static Element span(String style) {
    return span().attr("style", style);
  }

  public static Element html() {
    return tag("html");
  }

  /** An HTML element; adding to it gives a new element. */
  public static final class Element extends HtmlChunk {
    private final String tagName;
    private final java.util.Map<String, String> attributes;
    private final java.util.List<HtmlChunk> children;

    private Element(String tagName, java.util.Map<String, String> attributes, java.util.List<HtmlChunk> children) {
      super(null);
      this.tagName = tagName;
      this.attributes = attributes;
      this.children = children;
    }

    public Element attr(String name, String value) {
      java.util.Map<String, String> newAttributes = new java.util.LinkedHashMap<>(attributes);
      newAttributes.put(name, value);
      return new Element(tagName, newAttributes, children);
    }

    public Element style(String style) {
      return attr("style", style);
    }

    public Element addText(String text) {
      return child(HtmlChunk.text(text));
    }

    public Element child(HtmlChunk chunk) {
      java.util.List<HtmlChunk> newChildren = new java.util.ArrayList<>(children);
      newChildren.add(chunk);
      return new Element(tagName, attributes, newChildren);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("<").append(tagName);
      // Attribute values are written as given, unescaped, so a quote in a value ends the attribute
      // early; the platform's HtmlChunk writes attribute values with XML entities.
      attributes.forEach((name, value) -> sb.append(' ').append(name).append("=\"").append(value).append('"'));
      sb.append('>');
      children.forEach(sb::append);
      return sb.append("</").append(tagName).append('>').toString();
    }
  }

  /** This chunk wrapped in a bold element. */
  public Element bold() {
    return tag("b").child(this);
  }

  /** A line break. */
  public static HtmlChunk br() {
    return raw("<br/>");
  }

  /** A link to the target with the given text. */
  public static Element link(String target, String text) {
    return tag("a").attr("href", target).addText(text);
  }
}
