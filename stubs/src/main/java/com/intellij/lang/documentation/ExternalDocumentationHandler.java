// Stand-in for the host platform's ExternalDocumentationHandler: external documentation links of a provider (called members only).
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.Nullable;

public interface ExternalDocumentationHandler {
  boolean handleExternal(PsiElement element, PsiElement originalElement);

  boolean handleExternalLink(PsiManager psiManager, String link, PsiElement context);

  boolean canFetchDocumentationLink(String link);

  @Nullable String fetchExternalDocumentation(String link, @Nullable PsiElement element);

  default boolean canHandleExternal(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    return false;
  }
}
