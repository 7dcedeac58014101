// Stand-in for the host platform's JDOMUtil: parses and prints XML elements.
package com.intellij.openapi.util;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.StringReader;

public final class JDOMUtil {
  /** The root element of the XML text, detached from its document. */
  public static @NotNull Element load(@NotNull CharSequence text) throws JDOMException, IOException {
    Document document = new SAXBuilder().build(new StringReader(text.toString()));
    return document.detachRootElement();
  }

  /** The element as indented XML with "\n" line ends. */
  public static @NotNull String writeElement(@NotNull Element element) {
    Format format = Format.getPrettyFormat().setIndent("  ").setLineSeparator("\n");
    return new XMLOutputter(format).outputString(element);
  }

  /** The text with the XML special characters escaped: always &amp; &lt; &gt;, quotes and apostrophes when asked, and line breaks when asked. */
  public static @NotNull String escapeText(@NotNull String text, boolean escapeApostrophes, boolean escapeSpaces, boolean escapeLineEnds) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append(escapeApostrophes ? "&quot;" : "\""); break;
        case '\'': sb.append(escapeApostrophes ? "&apos;" : "'"); break;
        case ' ': sb.append(escapeSpaces ? "&#20;" : " "); break;
        case '\n': sb.append(escapeLineEnds ? "&#10;" : "\n"); break;
        case '\r': sb.append(escapeLineEnds ? "&#13;" : "\r"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The child elements of that name; none for a null parent. */
  public static @org.jetbrains.annotations.NotNull java.util.List<Element> getChildren(@org.jetbrains.annotations.Nullable Element parent, @org.jetbrains.annotations.NotNull String name) {
    if (parent == null) return java.util.Collections.emptyList();
    java.util.List<Element> result = new java.util.ArrayList<>();
    for (Object child : parent.getChildren(name)) result.add((Element)child);
    return result;
  }

  public static @org.jetbrains.annotations.NotNull XMLOutputter createOutputter(@org.jetbrains.annotations.NotNull String lineSeparator) {
    Format format = Format.getCompactFormat().setIndent("  ").setTextMode(Format.TextMode.TRIM).setEncoding("UTF-8")
      .setOmitEncoding(false).setOmitDeclaration(false).setLineSeparator(lineSeparator);
    return new XMLOutputter(format);
  }

  public static @NotNull Element load(@NotNull java.io.File file) throws JDOMException, IOException {
    return load(java.nio.file.Files.readString(file.toPath()));
  }
}
