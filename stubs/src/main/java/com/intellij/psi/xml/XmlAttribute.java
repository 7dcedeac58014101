// Stand-in for the host platform's XmlAttribute: one attribute of an XML tag.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlAttribute extends PsiElement {
  @NotNull String getName();

  @Nullable String getValue();

  @Override
  XmlTag getParent();

  void setValue(@NotNull String value) throws com.intellij.util.IncorrectOperationException;
}
