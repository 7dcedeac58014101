// Stand-in for the host platform's ReferenceProvidersRegistry: the references that registered reference contributors add to an element.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;

public final class ReferenceProvidersRegistry {
  private ReferenceProvidersRegistry() {
  }

  /** No reference contributors run here, so none. */
  public static PsiReference @NotNull [] getReferencesFromProviders(@NotNull PsiElement context) {
    return PsiReference.EMPTY_ARRAY;
  }
}
