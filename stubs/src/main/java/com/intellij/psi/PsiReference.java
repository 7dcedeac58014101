// Stand-in for the host platform's PsiReference: a reference from a range of one element to the element it names.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  @NotNull PsiElement getElement();

  @NotNull TextRange getRangeInElement();

  @Nullable PsiElement resolve();

  @NotNull String getCanonicalText();

  boolean isReferenceTo(@NotNull PsiElement element);

  default PsiElement handleElementRename(@NotNull String newElementName) throws com.intellij.util.IncorrectOperationException {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to rename " + getElement() + " in");
  }
}
