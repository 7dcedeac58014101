// Stand-in for the host platform's EmptyFindUsagesProvider: a provider that finds nothing and describes elements as empty.
package com.intellij.lang.findUsages;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class EmptyFindUsagesProvider implements FindUsagesProvider {
  @Override
  public boolean canFindUsagesFor(@NotNull PsiElement psiElement) {
    return false;
  }

  @Override
  public @NotNull String getType(@NotNull PsiElement element) {
    return "";
  }

  @Override
  public @NotNull String getDescriptiveName(@NotNull PsiElement element) {
    String text = element.getText();
    return text == null ? "" : text;
  }

  @Override
  public @NotNull String getNodeText(@NotNull PsiElement element, boolean useFullName) {
    return getDescriptiveName(element);
  }
}
