// Stand-in for the host platform's PsiReferenceProvider: makes references from elements a pattern matched.
package com.intellij.psi;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public abstract class PsiReferenceProvider {
  public abstract PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context);

  /** Whether references of this provider may point at the target. */
  public boolean acceptsTarget(@NotNull PsiElement target) {
    return true;
  }
}
