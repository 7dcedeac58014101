// Stand-in for the C/C++ language engine's OCDeclarationKind: the kinds of member declarations in a class.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCMethod;
import org.jetbrains.annotations.NotNull;

public enum OCDeclarationKind {
  InstanceMethod;

  /** The end of the last declaration of this kind in the element; the element's end when it has none. */
  public int getChildrenEndOffset(@NotNull PsiElement element) {
    int end = element.getTextRange().getEndOffset();
    for (PsiElement child : element.getChildren()) {
      if (child instanceof OCMethod) end = child.getTextRange().getEndOffset();
    }
    return end;
  }
}
