// Stand-in for the host platform's UsageInfo: one found usage of an element.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public class UsageInfo {
  private final PsiElement element;

  public UsageInfo(PsiElement element) {
    this.element = element;
  }

  public @Nullable PsiElement getElement() {
    return element;
  }
}
