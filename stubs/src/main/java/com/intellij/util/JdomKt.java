// Stand-in for the host platform's JDOM helpers (jdom.kt): loads an XML element with the JDK's parser through jdom.
package com.intellij.util;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public final class JdomKt {
  private JdomKt() {
  }

  /** The root element of the stream, text kept as written; external DTDs are not fetched. */
  public static @NotNull Element loadElementAndKeepBoundaryWhitespace(@NotNull InputStream stream) throws JDOMException, IOException {
    SAXBuilder builder = new SAXBuilder();
    builder.setValidation(false);
    builder.setExpandEntities(false);
    builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new StringReader("")));
    return builder.build(stream).detachRootElement();
  }

  public static @org.jetbrains.annotations.NotNull org.jdom.Document loadDocumentAndKeepBoundaryWhitespace(@org.jetbrains.annotations.NotNull InputStream stream) throws JDOMException, IOException {
    SAXBuilder builder = new SAXBuilder();
    builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new StringReader("")));
    return builder.build(stream);
  }
}
