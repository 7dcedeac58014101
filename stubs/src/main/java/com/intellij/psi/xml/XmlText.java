// Stand-in for the host platform's XmlText: the text between XML tags.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface XmlText extends PsiElement {
  @NotNull String getValue();

  void setValue(@NotNull String s) throws com.intellij.util.IncorrectOperationException;
}
