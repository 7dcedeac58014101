// Stand-in for the host platform's DocumentationComponent: the quick documentation shown for one element.
package com.intellij.codeInsight.documentation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public class DocumentationComponent {
  private final PsiElement myElement;

  public DocumentationComponent(@Nullable PsiElement element) {
    myElement = element;
  }

  public @Nullable PsiElement getElement() {
    return myElement;
  }
}
