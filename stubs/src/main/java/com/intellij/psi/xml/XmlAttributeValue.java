// Stand-in for the host platform's XmlAttributeValue: the quoted value of an XML attribute.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface XmlAttributeValue extends PsiElement {
  @NotNull String getValue();
}
