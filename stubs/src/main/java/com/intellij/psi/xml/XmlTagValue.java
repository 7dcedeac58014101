// Stand-in for the host platform's XmlTagValue: the content of an XML tag between its start and end.
package com.intellij.psi.xml;

import org.jetbrains.annotations.NotNull;

public interface XmlTagValue {
  XmlText @NotNull [] getTextElements();

  @NotNull String getText();
}
