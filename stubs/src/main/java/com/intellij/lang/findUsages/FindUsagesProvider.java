// Stand-in for the host platform's FindUsagesProvider: describes elements of a language in find-usages views.
package com.intellij.lang.findUsages;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface FindUsagesProvider {
  boolean canFindUsagesFor(@NotNull PsiElement psiElement);

  @NotNull String getType(@NotNull PsiElement element);

  @NotNull String getDescriptiveName(@NotNull PsiElement element);

  @NotNull String getNodeText(@NotNull PsiElement element, boolean useFullName);
}
