// Stand-in for the host platform's PsiElementResolveResult: a resolve result holding one element.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public class PsiElementResolveResult implements ResolveResult {
  private final PsiElement myElement;

  public PsiElementResolveResult(@NotNull PsiElement element) {
    myElement = element;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myElement;
  }

  @Override
  public boolean isValidResult() {
    return true;
  }
}
