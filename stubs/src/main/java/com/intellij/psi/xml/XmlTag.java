// Stand-in for the host platform's XmlTag: one XML element with its sub-tags.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlTag extends PsiElement {
  XmlTag[] EMPTY = new XmlTag[0];

  @NotNull String getName();

  XmlTag @NotNull [] getSubTags();

  @Nullable XmlTag findFirstSubTag(@NotNull String qname);

  @Nullable String getAttributeValue(@NotNull String qname);

  @NotNull XmlTagValue getValue();

  @Nullable XmlTag getParentTag();
}
