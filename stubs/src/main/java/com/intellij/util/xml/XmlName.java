// Stand-in for the host platform's XmlName: the local name of an XML tag or attribute.
package com.intellij.util.xml;

import org.jetbrains.annotations.NotNull;

public class XmlName {
  private final String myLocalName;

  public XmlName(@NotNull String localName) {
    myLocalName = localName;
  }

  public @NotNull String getLocalName() {
    return myLocalName;
  }
}
