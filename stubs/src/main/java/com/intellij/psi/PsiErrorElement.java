// Stand-in for the host platform's PsiErrorElement: the element a parser leaves where the text breaks its grammar, with its message.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiErrorElement extends PsiElement {
  @NotNull String getErrorDescription();
}
