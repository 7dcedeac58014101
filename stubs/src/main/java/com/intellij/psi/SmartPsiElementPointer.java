// Stand-in for the host platform's SmartPsiElementPointer: a pointer to a PSI element that survives reparsing.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface SmartPsiElementPointer<E extends PsiElement> extends com.intellij.model.Pointer<E> {
  @Nullable E getElement();

  /** The element, as a Pointer gives its value. */
  @Override
  default @Nullable E dereference() {
    return getElement();
  }
}
